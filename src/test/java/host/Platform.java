package host;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.gbs.core.bizrule.validate.validator.AbstractBizRuleBaseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Builds rows and bills for the platform stand-in and runs a validator as the runner does.
 */
public final class Platform {

    /** Whole numbers are held as long, as the runner reads them. */
    public static DynamicObject obj(Object... namesAndValues) {
        DynamicObject dynamicObject = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            dynamicObject.set((String) namesAndValues[i], value instanceof Integer ? ((Integer) value).longValue() : value);
        }
        return dynamicObject;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /** Each message as "billno level: text". */
    public static List<String> validate(AbstractBizRuleBaseValidator validator, String operateKey, DynamicObject... bills) {
        ValidatorRunner.run(validator, operateKey, Arrays.asList(bills));
        return validator.getMessages().stream()
                .map(message -> message.dataEntity.getDataEntity().getString("billno") + " " + message.level + ": " + message.text)
                .collect(Collectors.toList());
    }
}
