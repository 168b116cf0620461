// Stand-in for the platform's text property: stores text; multi-language text keeps its
// LocaleString.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return value instanceof LocaleString ? value : Values.toStr(value);
    }
}
