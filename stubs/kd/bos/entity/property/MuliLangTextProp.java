// Stand-in for the platform's multi-language text property: the value is a LocaleString (empty
// when new); a map language -> text or a plain text (the current language) is converted to one.
package kd.bos.entity.property;

import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new LocaleString();
    }

    @Override
    public Object convert(Object value, DynamicObject owner) {
        if (value == null || value instanceof LocaleString) {
            return value;
        }
        LocaleString text = new LocaleString();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> text.setItem(String.valueOf(k), Values.toStr(v)));
        } else {
            text.setLocaleValue(Values.toStr(value));
        }
        return text;
    }
}
