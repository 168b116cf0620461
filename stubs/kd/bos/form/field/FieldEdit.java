// Stand-in for the platform's field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {

    private final List<Tips> tips = new ArrayList<>();
    private boolean mustInput;

    /** The field's property on the form's model. */
    public FieldProp getProperty() {
        return (FieldProp) getView().getModel().getProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public void addTips(Tips tip) {
        tips.add(tip);
    }
}
