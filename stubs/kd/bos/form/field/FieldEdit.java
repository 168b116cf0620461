// Stand-in for the platform's field control: its tips and whether it must be filled in.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.Tips;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {

    private final List<Tips> tips = new ArrayList<>();
    private Boolean mustInput;

    /** The field's property on the form's model. */
    public FieldProp getProperty() {
        return (FieldProp) getView().getModel().getProperty(getKey());
    }

    @Override
    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in only: must-input as the code set it at run time, or null when it did not. */
    public Boolean getMustInput() {
        return mustInput;
    }

    /** Whether it must be filled in, and the tips added to the field, for the runner's show. */
    @Override
    public String shown() {
        return (mustInput == null ? "" : " mustinput=" + mustInput) + (tips.isEmpty() ? ""
                : " tips=" + tips.stream().map(t -> String.valueOf(t.getContent())).collect(Collectors.joining("|")));
    }
}
