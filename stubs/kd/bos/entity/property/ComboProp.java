// Stand-in for the platform's drop-down property: the chosen value as text.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return Values.toStr(value);
    }
}
