// Stand-in for the platform's check-box property: Boolean, false when new.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return Values.toBoolean(value);
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return Boolean.FALSE;
    }
}
