// Stand-in for the platform's values of new entry rows: each addField appends a value for the
// field, and row k takes the k-th value of every field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public void addField(String field, Object value) {
        values.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    /** Stand-in only: the values by field. */
    public Map<String, List<Object>> getValues() {
        return values;
    }

    /** Stand-in only: the number of rows the values fill. */
    public int getCount() {
        return values.values().stream().mapToInt(List::size).max().orElse(0);
    }
}
