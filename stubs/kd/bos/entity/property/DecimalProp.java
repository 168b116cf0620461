// Stand-in for the platform's decimal property.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return Values.toBigDecimal(value);
    }
}
