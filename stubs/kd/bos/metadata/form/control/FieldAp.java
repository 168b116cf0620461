// Stand-in for the platform's field control metadata: the control map holds its field's editor
// as "item".
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;
    private boolean autoWrap = true;
    private LocaleString labelWidth;

    public void setField(Field field) {
        this.field = field;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("autoWrap", autoWrap);
        if (labelWidth != null) {
            control.put("labelWidth", labelWidth.getLocaleValue());
        }
        control.put("item", field == null ? null : field.createEditor());
        return control;
    }
}
