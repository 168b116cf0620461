/*
 * Lists org operate tasks, newest first and limited by permission. Clicking a row's hyperlink
 * opens that task's progress wizard in a modal window instead of the list's own handling. The task
 * id goes to the wizard as a string custom parameter, which the wizard parses back to a long.
 */
package kd.hr.homs.formplugin.web.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

public class OrgOperateTaskListPlugin extends HRDataBaseList {

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("homs_orgoperatewizard");
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast to Long, so the list's key must be a long id.
        Object primaryKeyValue = list.getFocusRowPkId();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        DynamicObject orgOperateTask = OrgOperateTaskRepository.getInstance()
                .getOrgOperateTaskById((Long) primaryKeyValue);
        // The caption is the task's admin org name, a hyphen, then the change operation name.
        formShowParameter.setCaption(
                orgOperateTask.getString("adminorgid.name") + "-" + orgOperateTask.getString("changeopid.name"));
        formShowParameter.setCustomParam("id", String.valueOf(primaryKeyValue));
        this.getView().showForm(formShowParameter);
        // Cancelling the click stops the list from running its own hyperlink action, so only the
        // wizard opens.
        args.setCancel(true);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Tasks are sorted by creation time, newest first.
        setFilterEvent.setOrderBy("createtime desc");
        AuthorizedOrgResult orgAuth =  AdminOrgBatchChgHelper.getOrgAuth("homs_orgoperatetask", "adminorgid");
        // Each permission source adds its own filter, and both apply together. A row must pass
        // both the admin-org and the HR-org check, and no filter is added for a user holding
        // all-org permission; a user without any permitted org sees no task.
        if(!orgAuth.isHasAllOrgPerm()){
            if(CollectionUtils.isEmpty(orgAuth.getHasPermOrgs())){
                // The condition 1 = 0 never matches, so the list comes back empty.
                setFilterEvent.getQFilters().add(new QFilter("1","=",0));
            }else{
                setFilterEvent.getQFilters().add(new QFilter("adminorgid","in",orgAuth.getHasPermOrgs()));
            }
        }
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg(false);
        if(!hrPermOrg.hasAllOrgPerm()){
            if(CollectionUtils.isEmpty(hrPermOrg.getHasPermOrgs())){
                setFilterEvent.getQFilters().add(new QFilter("1","=",0));
            }else{
                // The HR-org check is made against the task's "org" field, while the admin-org
                // check above uses "adminorgid".
                setFilterEvent.getQFilters().add(new QFilter("org","in",hrPermOrg.getHasPermOrgs()));
            }
        }
    }
}
