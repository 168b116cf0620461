// Stand-in for the platform's combo (drop-down) property: text with its items, from the form
// metadata "combo:VALUE=NAME;VALUE=NAME".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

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
