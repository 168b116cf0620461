// Stand-in for the platform's batch of entry rows: field names, then one value list per row in
// the same order. Values may also be given field by field: each addField(field, value) appends a
// value for the field, and row k takes the k-th value of every field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();
    private final Map<String, Integer> valueCounts = new HashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            this.fields.add(field);
        }
    }

    public void addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        int column = fields.indexOf(field);
        for (Object value : values) {
            int row = valueCounts.merge(field, 1, Integer::sum) - 1;
            while (rows.size() <= row) {
                rows.add(new ArrayList<>());
            }
            List<Object> cells = rows.get(row);
            while (cells.size() <= column) {
                cells.add(null);
            }
            cells.set(column, value);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        List<Object[]> result = new ArrayList<>();
        rows.forEach(row -> result.add(row.toArray()));
        return result;
    }
}
