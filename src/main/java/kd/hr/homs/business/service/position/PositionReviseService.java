/*
 * Feeds the position history-version list control and opens the revise detail form beside it.
 * Version records are read through positionHelper and converted by toVersionData into string and
 * date fields for the control. The page-cache key selectedHisId records the version on screen.
 * setControlData and openDetailRevise both write it, and customControlChangeSelect reads it back
 * when called with a null id. Query methods work only when the service was built with
 * initRepository set to true.
 */
package kd.hr.homs.business.service.position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位历史版本修订服务：历史版本列表（自定义控件 customcontrolap）与修订详情界面。
 * <p>
 * 自定义控件收到的数据：versions（版本列表）、selected（选中的版本ID）、version 与 isAdd（修订保存后新增或替换的版本）。
 * 修订详情界面 homs_positionrevisedetail 在容器 flexpanelap_detail 中打开，参数 position 为版本ID。
 */
public class PositionReviseService {

    private static final String POSITION_ENTITY = "hbpm_positionhr";
    private static final String VERSION_FIELDS = "id, boid, name, number, bsed, bsled, datastatus, enable";
    private static final String CUSTOM_CONTROL = "customcontrolap";
    private static final String DETAIL_FORM = "homs_positionrevisedetail";
    private static final String DETAIL_CONTAINER = "flexpanelap_detail";
    private static final String CACHE_SELECTED = "selectedHisId";

    private final HRBaseServiceHelper positionHelper;

    /**
     * @param initRepository 是否查询岗位数据（只切换控件或详情时不需要）
     */
    public PositionReviseService(boolean initRepository) {
        // When this is false the helper stays null, and getHisVersions or getHisVersionById would
        // then fail on it.
        this.positionHelper = initRepository ? new HRBaseServiceHelper(POSITION_ENTITY) : null;
    }

    /**
     * 岗位的历史版本（已生效与已失效），生效日期倒序，第一条为当前生效版本
     */
    public DynamicObject[] getHisVersions(Long positionId) {
        // Status 1 and 2 are the effective and expired versions; other statuses are left out of
        // the list.
        QFilter filter = new QFilter("boid", "=", positionId).and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        // The sort runs in memory and compares b to a, giving newest bsed first. A version with a
        // null bsed would fail the compare.
        return positionHelper.queryOriginalCollection(VERSION_FIELDS, new QFilter[]{filter})
                .stream().sorted((a, b) -> b.getDate("bsed").compareTo(a.getDate("bsed"))).toArray(DynamicObject[]::new);
    }

    public DynamicObject getHisVersionById(String hisId) {
        // The id must be a numeric string; anything else makes Long.valueOf throw
        // NumberFormatException.
        return positionHelper.queryOriginalOne(VERSION_FIELDS, Long.valueOf(hisId));
    }

    /**
     * 初始化历史版本列表并选中版本
     */
    public void customControlInitData(DynamicObject[] hisVersions, String selectedHisId, IFormView view) {
        List<Map<String, Object>> versions = new ArrayList<>();
        for (DynamicObject hisVersion : hisVersions) {
            versions.add(toVersionData(hisVersion));
        }
        // A LinkedHashMap keeps versions before selected in the data sent to the control.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("versions", versions);
        data.put("selected", selectedHisId);
        setControlData(data, selectedHisId, view);
    }

    /**
     * 选中版本；为空时恢复当前打开的版本
     */
    public void customControlChangeSelect(String hisId, IFormView view) {
        // With a null id the cached selection is sent again, which puts the control back on the
        // version that is already open.
        String selected = hisId == null ? view.getPageCache().get(CACHE_SELECTED) : hisId;
        Map<String, Object> data = new HashMap<>();
        data.put("selected", selected);
        setControlData(data, selected, view);
    }

    /**
     * 修订保存后新增（isAdd）或替换版本，并选中它
     */
    public void customControlUpdateVersion(DynamicObject hisVersion, boolean isAdd, IFormView view) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", toVersionData(hisVersion));
        data.put("isAdd", isAdd);
        // The new or replaced version becomes the selection, so the cache follows whatever was
        // just saved.
        data.put("selected", hisVersion.getString("id"));
        setControlData(data, hisVersion.getString("id"), view);
    }

    /**
     * 在容器中打开版本的修订详情
     */
    public void openDetailRevise(String hisId, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(DETAIL_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DETAIL_CONTAINER);
        showParameter.setStatus(OperationStatus.VIEW);
        // The detail form receives the version id as a string, so it loads that version rather
        // than the position's current record.
        showParameter.setCustomParam("position", hisId);
        showParameter.setCustomParam("hasPositionBill", "false");
        showParameter.setCustomParam("fromRevise", "true");
        view.showForm(showParameter);
        // The cache is written after the form is shown, so a later null-id change of selection
        // returns to this version.
        view.getPageCache().put(CACHE_SELECTED, hisId);
    }

    /**
     * All control updates go through here so that the cached selection always matches the selected
     * value sent to the control.
     */
    private void setControlData(Map<String, Object> data, String selected, IFormView view) {
        CustomControl control = view.getControl(CUSTOM_CONTROL);
        control.setData(data);
        view.getPageCache().put(CACHE_SELECTED, selected);
    }

    private Map<String, Object> toVersionData(DynamicObject hisVersion) {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("id", hisVersion.getString("id"));
        version.put("name", hisVersion.getString("name"));
        // Both dates are sent as formatted strings, not Date objects.
        version.put("bsed", HRDateTimeUtils.format(hisVersion.getDate("bsed")));
        version.put("bsled", HRDateTimeUtils.format(hisVersion.getDate("bsled")));
        version.put("datastatus", hisVersion.getString("datastatus"));
        return version;
    }
}
