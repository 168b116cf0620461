// Stand-in for the platform's large text property.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
