// Stand-in for the platform's change state of a record: the business properties changed since it
// was loaded or last marked unchanged (the bill number is no business property).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final Map<String, IDataEntityProperty> changed = new LinkedHashMap<>();

    public List<IDataEntityProperty> getBizChangedProperties() {
        return new ArrayList<>(changed.values());
    }

    /** Stand-in only: the model records a change made by setValue. */
    public void setBizChanged(IDataEntityProperty property) {
        if (!"billno".equals(property.getName())) {
            changed.put(property.getName(), property);
        }
    }

    /** Stand-in only: the record counts as unchanged again. */
    public void clearBizChanged() {
        changed.clear();
    }
}
