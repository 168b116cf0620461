// Stand-in for the platform's base-data (reference) property: set with a record or its id, read
// as the referenced record, loaded from the store when first read; a record that is missing reads
// as the id it was set with (so getLong gives the id and getDynamicObject null).
package kd.bos.entity.property;

import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty implements IBasedataField {

    private String baseEntityId;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return Metadata.entityType(baseEntityId);
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public Object convert(Object value, DynamicObject owner) {
        if (value instanceof DynamicObject) {
            return value;
        }
        return Values.toLong(value) == 0L ? null : Values.toLong(value);
    }

    @Override
    public Object read(Object stored, DynamicObject owner) {
        if (stored == null || stored instanceof DynamicObject) {
            return stored;
        }
        DynamicObject record = Store.loadReference(baseEntityId, stored);
        return record != null ? record : stored;
    }
}
