// Stand-in for the platform's date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
