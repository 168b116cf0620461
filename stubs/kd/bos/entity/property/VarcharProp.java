// Stand-in for the platform's varchar property.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
