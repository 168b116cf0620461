/*
 * Edit-form plugin for the batch adjustment bill. It opens child forms for adjustment entries and
 * writes what they return back into the bill's entries. Toolbar clicks open either a card form
 * (add, info or parent) or a merge or split chart form. Each form opens modally with a close
 * callback whose action id names the entry to update, and closedCallBack dispatches on that id.
 * Rows are matched by a stored id before a new row is created, so a repeated return updates the
 * same row. After a merge or split, rows for the affected orgs are dropped and their saved
 * adjustments are reloaded by bill id.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织批量调整单：打开各调整分录的卡片与合并、拆分组织图，并把它们返回的数据写回分录
 */
public class AdminorgBatchBillPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive clicks from the toolbar keyed
        // advcontoolbarap.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 新单据创建时即取得 id：卡片与组织图保存的调整（homs_batchorgentity）以它为所属单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("id", ORM.create().genLongId("homs_orgbatchchgbill"));
    }

    /**
     * 从导入返回（页面缓存 isFromImport）：单据的调整按变动类型写进各调整分录
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Exact string comparison, so a missing cache key (null) or any value other than "true"
        // skips the reload.
        if ("true".equals(getPageCache().get("isFromImport"))) {
            QFilter filter = new QFilter("billid", "=", getModel().getDataEntity().getLong("id"));
            // First routes every adjustment of this bill to the entry for its change type. The
            // merge and split rows are then read from their own sheets.
            setEntityRows(AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.loadDynamicObjectArray(filter.toArray()));
            setImportedRows("merge", OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, "aftermerge_org", "merge_target_org",
                    "beforemerge_org", "to_merge_org");
            setImportedRows("split", OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT, "beforesplit_org", "to_split_org",
                    "aftersplit_org", "split_target_org");
        }
    }

    /**
     * 导入的合并、拆分行（合并、拆分页签）写进合并、拆分分录：单方的组织（合并后、拆分前）为行的原组织，
     * 另一方为组织列表
     */
    private void setImportedRows(String prefix, Long changeType, String single, String singleField, String multi,
            String multiField) {
        IDataModel model = getModel();
        String entryKey = "entryentity_" + prefix;
        // The is not null condition keeps out rows that have no single-side org, because the loop
        // below reads that org directly.
        QFilter filter = new QFilter("billid", "=", model.getDataEntity().getLong("id")).and("changetype", "=", changeType)
                .and(single, "is not null", null);
        // The sheet name is built from the prefix; merge gives homs_batchorgmerge.
        HRBaseServiceHelper sheet = new HRBaseServiceHelper("homs_batchorg" + prefix);
        for (DynamicObject entity : sheet.loadDynamicObjectArray(filter.toArray())) {
            DynamicObject org = entity.getDynamicObject(single);
            // Reuses the row whose origin id already matches this org, so importing again updates
            // the row instead of duplicating it. Example: merge target org 501 already in row 2 is
            // written into row 2; otherwise a new row is appended.
            int row = rowOf(model.getEntryEntity(entryKey), prefix + "_origin_id", org.getLong("id"));
            row = row < 0 ? model.createNewEntryRow(entryKey) : row;
            model.setValue(prefix + "_origin_id", org.getLong("id"), row);
            model.setValue(singleField, org, row);
            // The multi-select field takes an array of the related org ids, read from each item's
            // fbasedataid.
            model.setValue(multiField, entity.getDynamicObjectCollection(multi).stream()
                    .map(item -> item.getLong("fbasedataid.id")).toArray(), row);
            // Copies the three change detail fields under prefixed names; for example, the sheet's
            // changereason goes to merge_changereason.
            for (String field : new String[] {"changescene", "changereason", "changedescription"}) {
                model.setValue(prefix + "_" + field, entity.get(field), row);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys not listed fall to default and do nothing.
        switch (evt.getItemKey()) {
            case "info_more":
                // Info and parent entries open through the shared static helper in edit status.
                // Add has its own card; split and merge each use one method for both new and
                // existing rows.
                AdminOrgBatchBasePlugin.entryEntityMore(getModel(), getView(), "info", OperationStatus.EDIT);
                break;
            case "parent_more":
                AdminOrgBatchBasePlugin.entryEntityMore(getModel(), getView(), "parent", OperationStatus.EDIT);
                break;
            case "add_new":
                showAddCard();
                break;
            case "split_new":
            case "split_more":
                // True only for the more button, which edits the focused row instead of starting a
                // new split.
                showSplit("split_more".equals(evt.getItemKey()));
                break;
            case "merge_new":
            case "merge_more":
                showMerge("merge_more".equals(evt.getItemKey()));
                break;
            default:
                break;
        }
    }

    private void showAddCard() {
        DynamicObject bill = getModel().getDataEntity();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_batchorgentityadd");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The string "0" is passed for mergeSplit, together with the bill id, effective date, org
        // and next sequence. The card's result returns under the action id entryentity_add.
        parameter.setCustomParam("mergeSplit", "0");
        parameter.setCustomParam("billid", bill.getLong("id"));
        parameter.setCustomParam("billBsed", bill.getDate("effdt"));
        parameter.setCustomParam("org", bill.getLong("org.id"));
        // The sequence is computed by getEntrySeq from this model for the add change type.
        parameter.setCustomParam("sequence", AdminOrgBatchChgHelper.getEntrySeq(getModel(), OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        parameter.setCloseCallBack(new CloseCallBack(this, "entryentity_add"));
        getView().showForm(parameter);
    }

    private void showSplit(boolean edit) {
        FormShowParameter parameter = chartParameter("homs_batchorgsplitchart", "entryentity_split");
        // In edit mode, a missing or out-of-range focus row cancels the open, so no chart opens
        // without a row.
        if (edit) {
            DynamicObject row = focusRow("entryentity_split");
            if (row == null) {
                return;
            }
            // Only the focused row's origin org id is sent; the chart receives no other split
            // details.
            parameter.setCustomParam("split_origin_id", row.getLong("split_origin_id"));
        }
        getView().showForm(parameter);
    }

    private void showMerge(boolean edit) {
        FormShowParameter parameter = chartParameter("homs_batchorgmergechart", "entryentity_merge");
        // The string true for a new merge, false when editing an existing row.
        parameter.setCustomParam("newMerge", String.valueOf(!edit));
        if (edit) {
            DynamicObject row = focusRow("entryentity_merge");
            if (row == null) {
                return;
            }
            List<Long> sources = new ArrayList<>();
            // Source org ids come from each multi-select item's fbasedataid.
            row.getDynamicObjectCollection("to_merge_org").forEach(org -> sources.add(org.getLong("fbasedataid.id")));
            parameter.setCustomParam("tobemergeorg", sources);
            parameter.setCustomParam("targetorg", row.getLong("merge_target_org.id"));
            // setMergeRow looks up rows by the originTargetOrg value found in the return data, and
            // 0 there means a new row.
            parameter.setCustomParam("originTargetOrg", row.getLong("merge_origin_id"));
            parameter.setCustomParam("changescene", row.getLong("merge_changescene.id"));
            parameter.setCustomParam("changereason", row.getLong("merge_changereason.id"));
            parameter.setCustomParam("changedescription", row.getString("merge_changedescription"));
        }
        getView().showForm(parameter);
    }

    private FormShowParameter chartParameter(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The chart form receives this bill page's id under billPageId.
        parameter.setCustomParam("billPageId", getView().getPageId());
        // The action id is the entry key, which closedCallBack switches on.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        return parameter;
    }

    private DynamicObject focusRow(String entryKey) {
        EntryGrid grid = getView().getControl(entryKey);
        int row = grid.getEntryState().getFocusRow();
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        // Returns null when no row has focus (index -1) or the index is past the end of the entry.
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Each branch acts only when the return data is a Map, so closing a child form without
        // data leaves the entries unchanged.
        Object data = e.getReturnData();
        switch (e.getActionId()) {
            case "entryentity_info":
            case "entryentity_parent":
                if (data instanceof Map) {
                    setCardRow(e.getActionId(), (Map<String, Object>) data);
                }
                break;
            case "entryentity_add":
                if (data instanceof Map) {
                    // The add card returns the saved adjustment's id as a string; the adjustment
                    // is reloaded from homs_batchorgentity so the row gets its stored values. A
                    // non-numeric id throws NumberFormatException.
                    DynamicObject entity = AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER
                            .loadSingle(Long.valueOf((String) ((Map<String, Object>) data).get("id")));
                    setEntityRow(BillEntryHelperEnum.ADD, entity);
                }
                break;
            case "entryentity_split":
                if (data instanceof Map) {
                    setSplitRow((Map<String, Object>) data);
                }
                break;
            case "entryentity_merge":
                if (data instanceof Map) {
                    setMergeRow((Map<String, Object>) data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 卡片返回的值（键为分录字段）写回 id 相同的行，没有时写回焦点行
     */
    private void setCardRow(String entryKey, Map<String, Object> data) {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // id must be a Number in the returned map; a missing id throws NullPointerException.
        int row = rowOf(rows, "id", ((Number) data.get("id")).longValue());
        // Falls back to the grid's focus row, which is -1 when nothing has focus.
        if (row < 0) {
            row = ((EntryGrid) getView().getControl(entryKey)).getEntryState().getFocusRow();
        }
        for (Map.Entry<String, Object> value : data.entrySet()) {
            // Only keys that are properties of the entry are written, so extra keys in the map are
            // ignored. id is skipped so the row keeps its own key.
            if (!"id".equals(value.getKey()) && rows.getDynamicObjectType().getProperty(value.getKey()) != null) {
                model.setValue(value.getKey(), value.getValue(), row);
            }
        }
    }

    /**
     * Linear scan that returns the first row whose long field equals value, or -1; with duplicates
     * only the first match is found.
     */
    private static int rowOf(DynamicObjectCollection rows, String field, long value) {
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).getLong(field) == value) {
                return row;
            }
        }
        return -1;
    }

    /**
     * 把一条调整（homs_batchorgentity）写进它变动类型的分录：分录字段为前缀加调整的字段
     */
    private void setEntityRow(BillEntryHelperEnum entry, DynamicObject entity) {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entry.getEntryKey());
        int row = rowOf(rows, "id", entity.getLong("id"));
        if (row < 0) {
            row = model.createNewEntryRow(entry.getEntryKey());
        }
        String prefix = entry.getPrefix() + "_";
        // The id is set directly on the row object before the field loop, so later rowOf lookups
        // by id find this row.
        rows.get(row).set("id", entity.getLong("id"));
        // Fields map by stripping the prefix: with prefix add_, the field add_adminorg takes the
        // entity's adminorg. Fields without the prefix, or with no matching entity property, are
        // left untouched.
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (name.startsWith(prefix) && entity.containsProperty(name.substring(prefix.length()))) {
                model.setValue(name, entity.get(name.substring(prefix.length())), row);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setSplitRow(Map<String, Object> data) {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity_split");
        // The returned split_origin_id selects the row to update. The row's origin id is then
        // reset to the org being split, so the row follows that org.
        int row = rowOf(rows, "split_origin_id", ((Number) data.get("split_origin_id")).longValue());
        if (row < 0) {
            row = model.createNewEntryRow("entryentity_split");
        }
        DynamicObject toSplitOrg = (DynamicObject) data.get("to_split_org");
        model.setValue("split_origin_id", toSplitOrg.getLong("id"), row);
        model.setValue("to_split_org", toSplitOrg, row);
        // split_target_org arrives as a List of Long ids and is turned into an array for the
        // multi-select field.
        model.setValue("split_target_org", ((List<Long>) data.get("split_target_org")).toArray(), row);
        model.setValue("split_changescene", data.get("changescene"), row);
        model.setValue("split_changereason", data.get("changereason"), row);
        model.setValue("split_changedescription", data.get("changedescription"), row);
        // Both id collections must be present in the return data; a null one throws when
        // syncAdjustEntries copies or reads it.
        syncAdjustEntries((Collection<Long>) data.get("toSaveOrgIdSet"), (Collection<Long>) data.get("deleteOrgIdSet"));
    }

    @SuppressWarnings("unchecked")
    private void setMergeRow(Map<String, Object> data) {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity_merge");
        long originTargetOrg = ((Number) data.get("originTargetOrg")).longValue();
        // A zero originTargetOrg means a new merge, so a row is always created without searching.
        // Example: editing a merge first targeted at 300 finds the row whose merge_origin_id is
        // 300 and overwrites it, even when the new target is 400.
        int row = originTargetOrg == 0L ? -1 : rowOf(rows, "merge_origin_id", originTargetOrg);
        if (row < 0) {
            row = model.createNewEntryRow("entryentity_merge");
        }
        DynamicObject targetOrg = (DynamicObject) data.get("targetorg");
        // The origin id now becomes the new target, so a later edit of this row searches by 400 in
        // the example above.
        model.setValue("merge_origin_id", targetOrg.getLong("id"), row);
        model.setValue("merge_target_org", targetOrg, row);
        model.setValue("to_merge_org", ((List<Long>) data.get("tobemergeorg")).toArray(), row);
        model.setValue("merge_changescene", data.get("changescene"), row);
        model.setValue("merge_changereason", data.get("changereason"), row);
        model.setValue("merge_changedescription", data.get("changedescription"), row);
        syncAdjustEntries((Collection<Long>) data.get("toSaveOrgIdSet"), (Collection<Long>) data.get("deleteOrgIdSet"));
    }

    /**
     * 组织图确认后：删除了调整的组织移出各调整分录，确认了调整的组织按其调整写进对应分录
     */
    private void syncAdjustEntries(Collection<Long> toSaveOrgIds, Collection<Long> deleteOrgIds) {
        IDataModel model = getModel();
        // Rows for both deleted and saved orgs are removed first, so the saved ones are added back
        // fresh instead of duplicated.
        List<Long> changedOrgIds = new ArrayList<>(deleteOrgIds);
        changedOrgIds.addAll(toSaveOrgIds);
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            // The add entry reads its org field as add_adminorg; the other entries read
            // prefix_adminorg.id.
            String orgField = entry == BillEntryHelperEnum.ADD ? "add_adminorg" : entry.getPrefix() + "_adminorg.id";
            DynamicObjectCollection rows = model.getEntryEntity(entry.getEntryKey());
            // Iterates backward so deleting a row does not shift the indexes still to visit.
            for (int row = rows.size() - 1; row >= 0; row--) {
                // contains on a List<Long> boxes the long and compares with equals, so equal ids
                // match even when they are distinct Long objects.
                if (changedOrgIds.contains(rows.get(row).getLong(orgField))) {
                    model.deleteEntryRow(entry.getEntryKey(), row);
                }
            }
        }
        // Nothing to reload when no org was saved, so the query is skipped.
        if (toSaveOrgIds.isEmpty()) {
            return;
        }
        // Only this bill's adjustments for the saved orgs whose mergesplitstatus is "2" are
        // reloaded.
        QFilter filter = new QFilter("billid", "=", model.getDataEntity().getLong("id")).and("mergesplitstatus", "=", "2")
                .and("adminorg", "in", toSaveOrgIds);
        setEntityRows(AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.loadDynamicObjectArray(filter.toArray()));
    }

    private void setEntityRows(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
                // Each entity goes to every entry whose change type id equals its own; an entity
                // with no matching entry is skipped.
                if (entry.getChangeTypeId().equals(entity.getLong("changetype.id"))) {
                    setEntityRow(entry, entity);
                }
            }
        }
    }
}
