// Stand-in for the position module's job level and grade range helper (vendor module). A range is
// a low and a high job level (hbjm_joblevelhr) or job grade (hbjm_jobgradehr), shown as
// "low-high" in the range field. Clicking a range field opens the range dialog, whose result
// ({"low": id, "high": id}) fills the range; the pickers of the job and of the levels and grades
// offer those of the bill's job scheme (jobscm); a new job brings its scheme.
package kd.hrmp.hbpm.business.utils;

import java.util.Map;


import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;

public class JobLevelGradeRangeUtil {

    private static final JobLevelGradeRangeUtil INSTANCE = new JobLevelGradeRangeUtil();

    private static final String[][] RANGES = {
        {"joblevelrange", "lowjoblevel", "highjoblevel", "hbjm_joblevelhr"},
        {"jobgraderange", "lowjobgrade", "highjobgrade", "hbjm_jobgradehr"}};

    public static JobLevelGradeRangeUtil getInstance() {
        return INSTANCE;
    }

    private static String[] range(String key) {
        for (String[] range : RANGES) {
            for (int i = 0; i < 3; i++) {
                if (range[i].equals(key)) {
                    return range;
                }
            }
        }
        return null;
    }

    /** Shows the ranges of the record as bound, without counting as a change. */
    public void afterBindData(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        for (String[] range : RANGES) {
            if (data.containsProperty(range[0])) {
                data.set(range[0], text(data.getDynamicObject(range[1]), data.getDynamicObject(range[2])));
            }
        }
    }

    public void click(IDataModel model, IFormView view, String key, IFormPlugin plugin) {
        String[] range = range(key);
        if (range == null || !range[0].equals(key)) {
            return;
        }
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("hbpm_joblevelgraderange");
        dialog.getOpenStyle().setShowType(ShowType.Modal);
        dialog.setCustomParam("range", key);
        dialog.setCustomParam("jobscm", String.valueOf(model.getDataEntity().getLong("jobscm.id")));
        dialog.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(dialog);
    }

    public void propertyChanged(IDataModel model, IFormView view, String key) {
        String[] range = range(key);
        if (range != null && !range[0].equals(key)) {
            DynamicObject data = model.getDataEntity();
            model.setValue(range[0], text(data.getDynamicObject(range[1]), data.getDynamicObject(range[2])));
        } else if ("job".equals(key) && model.getDataEntity().getDynamicObject("job") != null) {
            model.setValue("jobscm", model.getDataEntity().getDynamicObject("job").getDynamicObject("jobscm"));
        }
    }

    public void closedCallBack(IDataModel model, Map<String, Object> returnData, String actionId) {
        String[] range = range(actionId);
        if (range == null || returnData == null) {
            return;
        }
        setFieldRange(range[0], Store.loadReference(range[3], returnData.get("low")), range[1],
                Store.loadReference(range[3], returnData.get("high")), range[2], model);
    }

    public void setFieldRange(String rangeKey, DynamicObject low, String lowKey, DynamicObject high, String highKey,
            IDataModel model) {
        model.setValue(lowKey, low);
        model.setValue(highKey, high);
        model.setValue(rangeKey, text(low, high));
    }

    private static String text(DynamicObject low, DynamicObject high) {
        return low == null || high == null ? null : low.getString("name") + "-" + high.getString("name");
    }

    public void registerListener(IFormView view, BeforeF7SelectListener listener, IFormPlugin plugin) {
        for (String key : new String[] {"job", "lowjoblevel", "highjoblevel", "lowjobgrade", "highjobgrade"}) {
            ((BasedataEdit) view.getControl(key)).addBeforeF7SelectListener(listener);
        }
    }

    /** The job, levels and grades of the bill's job scheme, when it has one. */
    public void beforeF7Select(BeforeF7SelectEvent event, IDataModel model, IFormView view) {
        String key = event.getProperty().getName();
        long scheme = model.getDataEntity().getLong("jobscm.id");
        if (scheme != 0L && ("job".equals(key) || range(key) != null)) {
            event.getCustomQFilters().add(new QFilter("jobscm", "=", scheme));
        }
    }
}
