/*
 * Shared UI logic for the stop-list entry (entryentity) on the organization chart form. For one
 * row, it limits the change-reason picker to reasons listed on that row's change scene, enabled,
 * and usable by the row's organization. It also makes the change-reason cell of every row editable
 * only when that row has a change scene.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;

/**
 * 组织图中停用列表（分录 entryentity）的公共方法。
 */
public class OrgBatchBillChartListHelper {

    private OrgBatchBillChartListHelper() {
    }

    /**
     * 行的变动原因 F7：该行变动场景下、本业务单元可用且启用的原因
     */
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent evt, int row, IFormView view) {
        // Reads the row's current values from the view's model, so the filter follows unsaved
        // edits.
        DynamicObject entryRow = view.getModel().getEntryEntity("entryentity").get(row);
        List<Long> reasonIds = new ArrayList<>();
        DynamicObject scene = entryRow.getDynamicObject("changescene");
        if (scene != null) {
            // The scene's change reasons are a multi-valued base data field; the reason id is
            // stored in fbasedataid of each sub-row.
            scene.getDynamicObjectCollection("changereason").forEach(r -> reasonIds.add(r.getLong("fbasedataid.id")));
        }
        // With no scene the id list stays empty, so the set of allowed ids is empty.
        evt.getCustomQFilters().add(new QFilter("id", "in", reasonIds).and("enable", "=", "1"));
        // Both filters are added to the event, so a reason must pass each of them.
        evt.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_orgchangereason", entryRow.getLong("org.id")));
    }

    /**
     * 每行的变动原因只在有变动场景时可编辑
     */
    public static void setFieldEnable(IFormView view) {
        IDataModel model = view.getModel();
        // Every row is refreshed on each call, not just the one that changed.
        for (int row = 0; row < model.getEntryRowCount("entryentity"); row++) {
            view.setEnable(model.getValue("changescene", row) != null, row, "changereason");
        }
    }
}
