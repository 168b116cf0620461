// Stand-in for the platform's date property: text dates (yyyy-MM-dd[ HH:mm:ss]) and dates become
// Timestamps, as the platform's records read them from the database.
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        Date date = Values.toDate(value);
        return date == null ? null : new Timestamp(date.getTime());
    }
}
