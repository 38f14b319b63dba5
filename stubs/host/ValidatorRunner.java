/*
 * Stand-in of the platform's part in running a validator: loads the tables of a JSON data file
 * into the data query, hands the bills to the validator under an operate key, calls validate()
 * and prints each bill's messages, or that it passed.
 */
package host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.bizrule.validate.validator.AbstractBizRuleBaseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.QueryServiceHelper;

public class ValidatorRunner {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ValidatorRunner <validator class> <operate key> <data file>");
            System.exit(2);
        }
        Map<String, Object> data = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS)
                .readValue(new File(args[2]), Map.class);
        ((Map<String, List<Object>>) data.get("tables"))
                .forEach((entityName, rows) -> QueryServiceHelper.load(entityName, toCollection(rows)));
        AbstractBizRuleBaseValidator validator = (AbstractBizRuleBaseValidator) Class.forName(args[0]).newInstance();
        ExtendedDataEntity[] dataEntities = run(validator, args[1], toCollection((List<Object>) data.get("bills")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String billNo = dataEntity.getDataEntity().getString("billno");
            boolean passed = true;
            for (AbstractBizRuleBaseValidator.Message message : validator.getMessages()) {
                if (message.dataEntity == dataEntity) {
                    System.out.println(billNo + " " + message.level + ": " + message.text);
                    passed = false;
                }
            }
            if (passed) {
                System.out.println(billNo + " passed");
            }
        }
    }

    public static ExtendedDataEntity[] run(AbstractBizRuleBaseValidator validator, String operateKey, List<DynamicObject> bills) {
        ExtendedDataEntity[] dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        validator.setOperateKey(operateKey);
        validator.setDataEntities(dataEntities);
        validator.validate();
        return dataEntities;
    }

    @SuppressWarnings("unchecked")
    private static Object toProperty(Object value) {
        if (value instanceof Map) {
            DynamicObject dynamicObject = new DynamicObject();
            ((Map<String, Object>) value).forEach((name, property) -> dynamicObject.set(name, toProperty(property)));
            return dynamicObject;
        }
        return value instanceof List ? toCollection((List<Object>) value) : value;
    }

    private static DynamicObjectCollection toCollection(List<Object> values) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        values.forEach(value -> collection.add((DynamicObject) toProperty(value)));
        return collection;
    }
}
