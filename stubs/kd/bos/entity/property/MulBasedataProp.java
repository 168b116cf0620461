// Stand-in for the platform's multi-select base-data property: a collection of rows whose
// "fbasedataid" references a record; set with ids, records or rows.
package kd.bos.entity.property;


import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IBasedataField {

    private String baseEntityId;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private DynamicObjectType rowType() {
        DynamicObjectType rowType = new DynamicObjectType(getName());
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        rowType.addProperty(ref);
        return rowType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType();
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(rowType(), owner);
    }

    @Override
    public Object convert(Object value, DynamicObject owner) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return value;
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(rowType(), owner);
        for (Object item : Values.toList(value)) {
            DynamicObject row = rows.addNew();
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).get("fbasedataid");
            }
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : Values.toLong(ref));
        }
        return rows;
    }
}
