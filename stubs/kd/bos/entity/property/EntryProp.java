// Stand-in for the platform's entry property: a collection of rows of the entry's row type;
// set with rows or with a list of field maps (as a data file gives them).
package kd.bos.entity.property;

import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private EntryType itemType;

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object convert(Object value, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        for (Object item : Values.toList(value)) {
            if (item instanceof DynamicObject) {
                ((DynamicObject) item).setParent(owner);
                rows.add((DynamicObject) item);
            } else if (item instanceof Map) {
                DynamicObject row = rows.addNew();
                ((Map<?, ?>) item).forEach((k, v) -> row.set(String.valueOf(k), v));
            }
        }
        return rows;
    }
}
