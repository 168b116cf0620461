/*
 * Builds the entry grid of a bill that disables administrative organisations, using the org ids
 * that the opening form passes in. On the first bind of an empty bill, addDisableRow loads those
 * orgs and writes one row per org. Each row also carries company, group and department extras and
 * its parent's history id and long name. The first org's "org" value is kept in orgId and copied
 * to the header "org" field. The two row-delete operations open confirm dialogs, and
 * confirmCallBack does the delete on Yes. The change-reason lookup is limited to the reasons
 * listed on the chosen change scene, which beforeBindData fills with a default.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

public class AdminorgFastEnableBillPlugin extends AbstractFormPlugin
    implements ClickListener, BeforeF7SelectListener {

  /**
   * Holds the "org" value of the first loaded org row, and 0 means none yet; addDisableRow sets
   * it, and afterBindData reads it only after calling addDisableRow.
   */
  private long orgId = 0;

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Runs before binding, so the scene is set by the time the change-reason lookup reads it.
    setChangeSence();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Passing the custom parameter through a JSON string turns whatever list it holds into a
    // List<Long> of org ids.
    List<Long> selectRowIdS = JSONArray.parseArray(
        JSON.toJSONString(getView().getFormShowParameter().getCustomParam("selectRowIds")),
        Long.class);
    // Rows are added only when the entry is empty, so a bill that already has rows is not filled a
    // second time.
    if (getModel().getDataEntity().getDynamicObjectCollection("entryentity").size() == 0) {
      addDisableRow(selectRowIdS);
      // orgId is still 0 when no org was loaded, and then the header "org" field is left as it is.
      if (orgId != 0) {
        getModel().setValue("org", orgId);
        getView().updateView("org");
      }
      getModel().setDataChanged(true);
    }
    // Whatever the branch above set, the changed flag ends false, so the prefilled bill opens as
    // unmodified.
    getModel().setDataChanged(false);
  }

  private void setChangeSence() {
    DynamicObject changeSence = this.getModel().getDataEntity()
        .getDynamicObject("billchangescene");

    // A default is written only when no scene is set, so a scene the bill already has is kept; the
    // fixed id 1070L is used as that default.
    if (changeSence == null) {
      this.getModel().setValue("billchangescene", 1070L);
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Item clicks on the "advcontoolbarap" toolbar come back to this plugin, and so does the
    // lookup event on "billchangereason".
    Toolbar distool = this.getView().getControl("advcontoolbarap");
    distool.addItemClickListener(this);
    BasedataEdit changeReasonEdit = this.getView().getControl("billchangereason");
    changeReasonEdit.addBeforeF7SelectListener(this);
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    String callBackId = event.getCallBackId();
    // These callback ids match the ones given in afterDoOperation: "del_row" removes only the
    // focused row and "delrows" removes every selected row. Any answer other than Yes leaves the
    // entry unchanged.
    if (callBackId.equals("del_row")) {
      int result = event.getResult().getValue();
      if (result == MessageBoxResult.Yes.getValue()) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
        // The index comes from the grid's focus state, so it is the row the cursor is on, not the
        // checked rows.
        int focusRow = strategyEntryGrid.getEntryState().getFocusRow();
        model.deleteEntryRows("entryentity", new int[]{focusRow});
      }
    } else if (callBackId.equals("delrows")) {
      int result = event.getResult().getValue();
      if (result == MessageBoxResult.Yes.getValue()) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
        int[] selectRows = strategyEntryGrid.getSelectRows();
        model.deleteEntryRows("entryentity", selectRows);
      }
    }

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
    super.afterDoOperation(eventArgs);
    final String operateKey = eventArgs.getOperateKey();
    // For "deleteentry" the count in the message is fixed at "1" because only the focused row is
    // deleted.
    if (HRStringUtils.equals(operateKey, "deleteentry")) {
      ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_row",
          this);
      this.getView().showConfirm(
          ResManager.loadKDString("删除选中的数据后将无法恢复（选中条数：%s），确定要删除吗？",
              "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", new Object[] {"1"}),
          MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
    } else if (HRStringUtils.equals(operateKey, "delrows")) {
      EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
      int length = entryGrid.getSelectRows().length;
      // With nothing selected, an error notice is shown and no dialog opens, so "delrows" never
      // reaches confirmCallBack with an empty selection.
      if (length == 0) {
        this.getView()
            .showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
                "AdminorgBatchChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        return;
      }
      ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delrows",
          this);
      // The selected count fills the %s of the message; for example, 3 checked rows read "选中条数：3".
      this.getView().showConfirm(ResManager.loadKDString("删除选中的数据后将无法恢复（选中条数：%s），确定要删除吗？",
              "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", new Object[] {length}),
          MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String fieldKey = beforeF7SelectEvent.getProperty().getName();
    // Only the change-reason lookup is filtered; other lookups keep their own filters.
    if (HRStringUtils.equals(fieldKey, "billchangereason")) {
      DynamicObject changeSceneDyn = (DynamicObject) getModel().getValue("billchangescene");
      // Gathers the ids in the scene's multi-select "changereason" through "fbasedataid.id". For
      // example, a scene listing reasons 11 and 12 limits the lookup to id in {11, 12}.
      Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream()
          .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
      QFilter changeReasonFilter = new QFilter("id", "in", changeReasonSet);
      beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
    }
  }

  /**
   * Loads the given orgs and adds them to the entry in one batch, and remembers the first org's
   * "org" value in orgId.
   */
  private void addDisableRow(List<Long> orgIds) {
    DynamicObjectCollection orgDys = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
    // With no orgs found, no rows are added and orgId stays 0.
    if (!CollectionUtils.isEmpty(orgDys)) {
      List<Long> orgBoids =
          orgDys.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
      // Fields are matched by position, so the order of addField calls must match the order of
      // values in each addRow array, 32 in each.
      TableValueSetter vs = new TableValueSetter();
      vs.addField("adminorg");
      vs.addField("entry_org");
      // 组织形态
      vs.addField("adminorgtype");
      vs.addField("parentorg");
      vs.addField("parentorg_name");
      vs.addField("oriparentorg");
      // 名称
      vs.addField("name");
      vs.addField("tobedisableflag");
      // 简称
      vs.addField("simplename");
      // 编码
      vs.addField("number");
      // 建立日期
      vs.addField("establishmentdate");
      vs.addField("corporateorg");
      // 组织层级
      vs.addField("adminorglayer");
      // 管理职能
      vs.addField("adminorgfunction");
      // 国家/地区
      vs.addField("companyarea");
      // 城市
      vs.addField("city");
      vs.addField("workplace");
      // 详细地址
      vs.addField("detailaddress");
      vs.addField("index");
      // 描述
      vs.addField("description");
      // 公司类型
      vs.addField("companytype");
      // 行业
      vs.addField("industrytype");
      // 集团愿景
      vs.addField("groupvision");
      // 集团负责人信息
      vs.addField("groupleader");
      // 集团使命
      vs.addField("groupmission");
      // 部门属性
      vs.addField("departmenttype");
      // 拟撤销日期
      vs.addField("tobedisabledate");
      // 功能定位
      vs.addField("positioning");
      // 主要职责
      vs.addField("mainduty");
      // 安全等级
      vs.addField("safelevel");
      // 安全分类
      vs.addField("safetype");
      // 安全职能描述
      vs.addField("safedescription");
      // The three maps are keyed by org boid, and an org is in a map only if it has that kind of
      // extra record.
      Map<Long, DynamicObject> companyMap = AdminOrgFastChgHelper.getCompanyMap(orgBoids, "0");
      Map<Long, DynamicObject> groupMap = AdminOrgFastChgHelper.getGroupMap(orgBoids, "0");
      Map<Long, DynamicObject> departmentMap =
          AdminOrgFastChgHelper.getDepartmentMap(orgBoids, "0");
      // A set lists each parent once, so a parent shared by several orgs is looked up a single
      // time.
      Set<Long> parentIds =
          orgDys.stream().map(dy -> dy.getLong("parentorg.id")).collect(Collectors.toSet());
      // A parent missing from this map gives null in the "parentorg" cell, while "oriparentorg"
      // always gets the raw parent id.
      Map<Long, Long> parentBoIdToHisId = AdminOrgBatchChgHelper.getHisId(parentIds);
      // Parent long names are read as of now.
      Map<Long, String> orgLongName = OrgBatchBillHelper.getOrgLongName(parentIds, new Date(), null);
      for (DynamicObject dy : orgDys) {
        Long orgBoId = dy.getLong("boid");
        // Only the first org sets orgId, so later rows with a different "org" do not change the
        // header value.
        if (orgId == 0) {
          orgId = dy.getLong("org");
        }
        // "adminorg" gets the org's "id", and "entry_org" gets its "org". Extras come only from
        // the map that holds the org's boid, so a department row gets "departmenttype" with the
        // company and group cells null.
        vs.addRow(new Object[] {dy.getLong("id"), dy.get("org"), dy.getLong("adminorgtype.id"),
            parentBoIdToHisId.get(dy.getLong("parentorg.id")), orgLongName.get(dy.getLong("parentorg.id")),
            dy.getLong("parentorg.id"), dy.get("name"), dy.get("tobedisableflag"),
            dy.get("simplename"), dy.get("number"), dy.get("establishmentdate"),
            dy.get("corporateorg"), dy.get("adminorglayer"), dy.get("adminorgfunction"),
            dy.get("companyarea"), dy.get("city"), dy.get("workplace"), dy.get("detailaddress"),
            dy.get("index"), dy.get("description"),
            companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("companytype") : null,
            companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("industrytype") : null,
            groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupvision") : null,
            groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupleader") : null,
            groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupmission") : null,
            departmentMap.containsKey(orgBoId) ? departmentMap.get(orgBoId).get("departmenttype")
                : null,
            dy.get("tobedisabledate"), dy.get("positioning"), dy.get("mainduty"),
            dy.get("safelevel"), dy.get("safetype"), dy.get("safedescription")});
      }
      AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
      // All rows are created in a single batch call.
      model.batchCreateNewEntryRow("entryentity", vs);
    }
  }
}
