/*
 * Form plugin for the quick-maintenance view of an administrative organization's detail page.
 * After the data is bound, it hides actions the organization cannot use, fills the
 * cooperation-relation entry grid and sets the title. After a successful "parentchg" or "infochg"
 * operation, it runs checks through AdminOrgFastChgHelper. If they pass, it opens the matching
 * change bill page and closes this view.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * hr-homs
 * 组织详情页快速维护插件
 */
public class AdminorgDetailFastEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String enable = getModel().getDataEntity().getString("enable");
        // A disabled organization ("0") loses both the info-change and parent-change buttons.
        if (HRStringUtils.equals(enable, "0")) {
            getView().setVisible(Boolean.FALSE, "info_chg", "parent_chg");
        }

        //查看顶层组织时隐藏“调整上级”操作
        DynamicObject parentOrg = getModel().getDataEntity().getDynamicObject("parentorg");
        // A null parentorg marks a top-level organization, which has no parent to change.
        if (parentOrg == null) {
            getView().setVisible(Boolean.FALSE, "parent_chg");
        }

        // 隐藏右侧按钮面板
        getView().setVisible(Boolean.FALSE, "rightflexpanelap");

        // 获取有效版本关联的所有组织关系
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(getModel().getDataEntity().getLong("boid"));
        // The relations are looked up by the organization's boid, not by its version id.
        setCoopInfo(orgCoopInfoArr);

        // Title is the localized prefix followed by the name, e.g. prefix + "Sales" gives
        // "组织快速维护-Sales".
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("组织快速维护-", "AdminorgDetailFastEditPlugin_0", "odc-homs-formplugin", new Object[0]).concat(getModel().getDataEntity().getString("name"))));
    }

    /**
     * 处理协作关系分录的值
     */
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // With an empty array no rows are added, but the changed flag below is still reset.
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("coopreltyp");
            vs.addField("cooporgteam");
            vs.addField("cooprelteamtype");
            vs.addField("ceffectdate");
            //id
            vs.addField("cooprelid");

            for (DynamicObject coop : orgCoopInfoArr) {
                // Values follow the addField order; a column is null when its reference is empty,
                // and the team-type column takes the otclassify id of the same cooporgteam.
                vs.addRow(new Object[]{
                        coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                        coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null,
                        coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.otclassify.id") : null,
                        coop.getDate("bsed"),
                        coop.get("id")
                });
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Rows are batch-created between beginInit and endInit, then the grid view is
            // refreshed so they appear.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            getView().updateView("cooprelentryentity");
        }
        // Clearing the changed flag keeps the loaded rows from counting as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 执行事件标识
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // 管控层版本Id
        long orgId = getModel().getDataEntity().getLong("sourcevid");
        String orgName = getModel().getDataEntity().getString("name");
        // A failed operation ends here, so no check or page opening happens.
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        if (opKey.equals("parentchg")) {// 调整上级
            // Same task check as infochg on the boid; a false result stops the flow.
            if (!AdminOrgFastChgHelper.checkOrgOperateTask(Collections.singletonList(getModel().getDataEntity().getLong("boid")), getView(), true))
                return;
            // 校验调整上级的组织，是否允许调整上级
            if (checkOrgParentChg(orgId)) {
                AdminOrgFastChgHelper.openChgParentBillPage(getView(), orgId, orgName);
                // The view closes only after the bill page is opened, which happens only when
                // every check passed.
                getView().close();
            }
        } else if (opKey.equals("infochg")) {// 组织信息维护
            if (!AdminOrgFastChgHelper.checkOrgOperateTask(Collections.singletonList(getModel().getDataEntity().getLong("boid")), getView(), true))
                return;
            // 校验组织信息维护的组织，是否都存在调整上级
            if (AdminOrgFastChgHelper.checkInfoChgBefore(getView(), orgId, true)) {
                AdminOrgFastChgHelper.openChgInfoBillPage(getView(), orgId, orgName);
                getView().close();
            }
        }
    }

    /**
     * 校验调整上级的组织，是否允许调整上级
     */
    private boolean checkOrgParentChg(long orgId) {
        DynamicObject orgDy = AdminOrgFastChgHelper.getNowOrgDyById(orgId);
        // Returns false when the current record's sourcevid differs from the one this form holds,
        // meaning the organization changed since it was loaded, e.g. 100 held versus 101 now.
        if (orgId != orgDy.getLong("sourcevid")) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。", "AdminorgDetailListPlugin_25", "odc-homs-formplugin", new Object[]{orgDy.getString("name")}));
            return false;
        }
        // A disabled current record blocks the parent change even if the form was loaded while it
        // was enabled.
        if (HRStringUtils.equals(orgDy.getString("enable"), "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("组织已停用，不能进行“调整上级”的操作。", "AdminorgDetailListPlugin_2", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        // Final gate on the organization's bill status, checked by boid.
        if (!AdminOrgFastChgHelper.checkOrgBillStatus(orgDy.getLong("boid"), this.getView())) {
            return false;
        }
        return true;
    }

}
