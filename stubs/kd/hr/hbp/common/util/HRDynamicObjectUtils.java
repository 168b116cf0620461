// Stand-in for the HR base platform's record helper (vendor module).
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** The record as a map: a reference as a map with its id, an entry or multi-select value as a list of maps. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : new ArrayList<>(record.keySet())) {
            map.put(name, plain(record.get(name)));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(convertDynamicObjectToMap(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("id", ((DynamicObject) value).getPkValue());
            return reference;
        }
        return value;
    }

    /** Copies the values of the target's properties that the source has too. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (source.containsProperty(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
