// Stand-in for the platform's date property: text dates (yyyy-MM-dd[ HH:mm:ss]) become Dates.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return Values.toDate(value);
    }
}
