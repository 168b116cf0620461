/*
 * Controls the top info area of an administrative org detail page. After data binding it decides
 * which leader controls show, based on a page-cache entry, on whether the org record's enable
 * value is "0", and on whether the parent view is the charge-person-setting form. The edit-leader
 * control opens the charge-person-setting page for the current org in a new main tab. The change
 * control opens a single-select org lookup; its close callback reloads this top-info form and the
 * charge-person list in the parent view for the chosen org and renames the tab. The current org id
 * comes from the currentObjectPKId custom parameter as a string.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.TabOperateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;

/**
 * 行政组织详情顶部信息插件
 */
public class AdminOrgTopInfoFastEditPlugin extends HRDataBaseEdit {

    public static final String EDIT_LEADER = "edit_leader";
    /**
     * Page-cache key read after binding; an empty value shows the "nobody" placeholder.
     */
    private static final String MORE_AP = "moreap";
    private static final String CHANGE_1 = "change1";
    /**
     * Action id that links the org lookup's close callback to closedCallBack.
     */
    private static final String SELECT_ORG = "select_org";
    private static final Log logger = LogFactory.getLog(AdminOrgTopInfoFastEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two controls are routed to click.
        this.addClickListeners(new String[] {EDIT_LEADER, CHANGE_1});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, new String[] {"managerap"});
        
        String orgBuListStr = this.getPageCache().get(MORE_AP);
        // An empty or missing moreap entry shows the "nobody" placeholder and hides the manager
        // image, the manager name and the desensitize view.
        if (StringUtils.isEmpty(orgBuListStr)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"nobody"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"imageap0", "managername0", "view_desensitize"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"nobody"});
        }
        
        // Long.parseLong throws if the parameter is missing or not numeric.
        long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        DynamicObject orgDy = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(id);
        
     // 禁用后，不能修改负责人
        String enable = orgDy.getString("enable");
        // Only an enable value of "0" hides edit-leader here.
        if ("0".equals(enable)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {EDIT_LEADER});
        }
        
     // 判断打开方式是不是部门负责人设置
        if (this.getView().getParentView() != null
            && HRStringUtils.equals(this.getView().getParentView().getEntityId(), "homs_chargepersonset")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {CHANGE_1});
            this.getView().setVisible(Boolean.FALSE, new String[] {EDIT_LEADER});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {CHANGE_1});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (HRStringUtils.equals(EDIT_LEADER, control.getKey())) {
            openEditLeader((String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        } else if (HRStringUtils.equals(CHANGE_1, control.getKey())) {
            FormShowParameter formShowParameter = showOrgF7();
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Builds a modal 960x620 org tree lookup, single-select and permission-checked, with a
     * localized caption; closing it calls closedCallBack with SELECT_ORG.
     */
    public FormShowParameter showOrgF7() {
        ListShowParameter formShowParameter = new ListShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("620px");
        styleCss.setWidth("960px");
        openStyle.setInlineStyleCss(styleCss);
        formShowParameter.setLookUp(true);
        formShowParameter.setShowTitle(false);
        formShowParameter.setMultiSelect(false); // 设置单选
        formShowParameter.setFormId("haos_orgtreelistf7");
        formShowParameter.setBillFormId("haos_adminorgf7");
        formShowParameter.setHasRight(true);
        formShowParameter.setCaption(
            ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, SELECT_ORG));
        return formShowParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // F7返回时刷新父界面
        if (SELECT_ORG.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object primaryKeyValue;
            // Returns with no change when nothing came back or the first row or its key is null;
            // the assignment inside the condition captures that key for the steps below.
            if (returnData == null || returnData.get(0) == null
                || (primaryKeyValue = returnData.get(0).getPrimaryKeyValue()) == null) {
                return;
            }
            // Without a parent view the selection has no effect.
            if (this.getView().getParentView() != null) {
                // 打开新的详情页
                FormShowParameter formShowParameter = new FormShowParameter();
                // Reopens the top-info form inside the parent's topinfo container in view status,
                // passing the current structproject and the chosen org id.
                formShowParameter.getOpenStyle().setTargetKey("topinfo");
                formShowParameter.setFormId("homs_orgdetailtopinfo");
                // 传递架构方案参数
                formShowParameter.setCustomParam("structproject", this.getView().getFormShowParameter().getCustomParam("structproject"));
                formShowParameter.setCustomParam("visableChange", "false");
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.setCustomParam("custom_parent_f7_prop", "boid");
                formShowParameter.setCustomParam("currentObjectPKId", String.valueOf(primaryKeyValue));
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setCustomParam("customHREntityNumber", "homs_adminorgdetail");
                this.getView().getParentView().showForm(formShowParameter);
                
             // 打开新的部门负责人
             ListShowParameter listShowParameter = new ListShowParameter();
             listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
             listShowParameter.getOpenStyle().setTargetKey("chargepersonpanel");
             listShowParameter.setFormId("hr_list");
             listShowParameter.setBillFormId("hrpi_chargeperson");
             listShowParameter.setLookUp(false);
             listShowParameter.setCustomParam("adminorg", String.valueOf(primaryKeyValue));
             QFilter filter = new QFilter("adminorg", "=", primaryKeyValue);
             listShowParameter.getListFilterParameter().getQFilters().add(filter);
             this.getView().getParentView().showForm(listShowParameter);
             this.getView().sendFormAction(this.getView().getParentView());
             // Tab title becomes the chosen org name followed by the localized suffix; Locale.ROOT
             // keeps the formatting independent of the user's locale.
             TabOperateUtils.refreshTabName(this.getView(),
                 String.format(Locale.ROOT,
                     ResManager.loadKDString("%1$s-部门负责人设置", "AdminorgDetailListPlugin_36",
                         "odc-homs-formplugin", new Object[0]),
                     returnData.get(0).getName()));
            }
        }
    }

    private void openEditLeader(String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        String mainPageId = this.getView().getMainView().getPageId();
        // Page id combines the org id and the main page id, e.g. org 100 on main page P gives
        // "homs_chargepersonset_100_P", so each org opened from one main page gets its own id.
        formShowParameter.setPageId("homs_chargepersonset_" + orgId + "_" + mainPageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("homs_chargepersonset");
        // 设置标题
        String orgName = (String) this.getView().getModel().getValue("orgname");
        formShowParameter.setCaption(String.format(Locale.ROOT,
            ResManager.loadKDString("%1$s-部门负责人设置", "AdminorgDetailListPlugin_36", "odc-homs-formplugin", new Object[0]), orgName));
        long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        formShowParameter.setCustomParam("adminorg",String.valueOf(id));
        // Passes a Date taken from the searchdate parameter, or the current time.
        formShowParameter.setCustomParam("establishmentdate", getSearchdate());
        this.getView().showForm(formShowParameter);
    }
    
    /**
     * 获取查询日期
     * @return 查询日期
     */
    private Date getSearchdate(){
        String searchdateStr = (String) this.getView().getFormShowParameter().getCustomParam("searchdate");
        // Starts from the current time, which is kept when searchdate is absent or empty, or when
        // parsing fails; in that case the error is logged.
        Date searchdate = new Date();
        try{
            if(!StringUtils.isEmpty(searchdateStr)){
                searchdate = HRDateTimeUtils.parseDate(searchdateStr);
            }
        }catch(ParseException e){
            logger.error(e);
        }
        return searchdate;
    }

}
