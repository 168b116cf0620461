// Stand-in for the platform's DataSet row: values by column name (any case).
package kd.bos.algo;

import java.util.Map;

import host.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        return Values.toStr(get(column));
    }

    public Long getLong(String column) {
        return get(column) == null ? null : Values.toLong(get(column));
    }
}
