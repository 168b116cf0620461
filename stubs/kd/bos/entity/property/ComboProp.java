// Stand-in for the platform's drop-down property: the chosen value as text, and the items offered
// (from the form metadata "combo:VALUE=NAME;VALUE=NAME").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return Values.toStr(value);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The value of the item with this name, or null. */
    public String getItemByName(String name) {
        for (ValueMapItem item : comboItems) {
            if (item.getName().getLocaleValue().equals(name)) {
                return item.getValue();
            }
        }
        return null;
    }
}
