// Stand-in for the platform's multi-language text property: text is kept as a LocaleString.
package kd.bos.entity.property;

import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    @Override
    public Object convert(Object value, DynamicObject owner) {
        if (value == null || value instanceof LocaleString) {
            return value;
        }
        LocaleString text = new LocaleString();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((language, item) -> text.setItem(String.valueOf(language), Values.toStr(item)));
        } else {
            text.setLocaleValue(Values.toStr(value));
        }
        return text;
    }
}
