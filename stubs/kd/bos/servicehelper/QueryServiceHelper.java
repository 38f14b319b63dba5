/*
 * Stand-in of the platform's data query over rows held in memory per entity, which the host
 * loads. Each row that matches every filter comes back as a new DynamicObject holding just the
 * selected fields, a dotted one under its dotted name.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    public static void load(String entityName, List<DynamicObject> rows) {
        TABLES.put(entityName, rows);
    }

    public static void clear() {
        TABLES.clear();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : TABLES.getOrDefault(entityName, Collections.emptyList())) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= filter.test(row);
            }
            if (matches) {
                DynamicObject selected = new DynamicObject();
                for (String field : selectFields.split(",")) {
                    selected.set(field.trim(), row.get(field.trim()));
                }
                result.add(selected);
            }
        }
        return result;
    }
}
