// Stand-in for the platform's integer property: a decimal property that keeps whole numbers.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends DecimalProp {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return value == null ? null : (int) Values.toLong(value);
    }
}
