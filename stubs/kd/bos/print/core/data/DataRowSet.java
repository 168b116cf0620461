// Stand-in for the platform's printed row: values by field name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String name, Field value) {
        fields.put(name, value);
    }

    public Field get(String name) {
        return fields.get(name);
    }

    public boolean containsKey(String name) {
        return fields.containsKey(name);
    }
}
