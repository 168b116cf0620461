// Stand-in for the platform's text property: stores text; multi-language text keeps its
// LocaleString.
package kd.bos.entity.property;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    private int maxLenth = 255;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object convert(Object value, DynamicObject owner) {
        return value instanceof LocaleString ? value : Values.toStr(value);
    }
}
