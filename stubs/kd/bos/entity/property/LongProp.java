// Stand-in for the platform's long integer property.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return value == null ? null : Values.toLong(value);
    }
}
