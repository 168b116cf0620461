// Stand-in for the platform's integer property.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return value == null ? null : (int) Values.toLong(value);
    }
}
