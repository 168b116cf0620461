// Stand-in for the platform's field control: whether it must be filled in, and a tip shown on it.
package kd.bos.form.field;

import host.Host;
import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {

    private Boolean mustInput;

    /** Stand-in only: null while no plug-in has set it. */
    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public void addTips(Tips tips) {
        Host.print("tips " + getKey() + ": " + tips.getContent());
    }
}
