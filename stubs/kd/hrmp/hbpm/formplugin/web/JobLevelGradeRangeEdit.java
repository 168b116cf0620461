// Stand-in for the position module's job level or grade range dialog (vendor module): the user
// picks the low and the high level (param "range" joblevelrange) or grade (jobgraderange), and
// "btnok" returns {"low": id, "high": id} to the opener.
package kd.hrmp.hbpm.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class JobLevelGradeRangeEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            String kind = "joblevelrange".equals(getView().getFormShowParameter().getCustomParam("range")) ? "joblevel"
                    : "jobgrade";
            Map<String, Object> range = new HashMap<>();
            range.put("low", getModel().getDataEntity().getLong("low" + kind + ".id"));
            range.put("high", getModel().getDataEntity().getLong("high" + kind + ".id"));
            getView().returnDataToParent(range);
            getView().close();
        }
    }
}
