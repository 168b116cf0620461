/*
 * Shows the stored error text of one org operate task: it loads the task whose id arrives as the
 * "id" string parameter, then copies its errormessage into the form's "error" field before
 * binding.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

public class OrgOperateErrorPlugin extends AbstractFormPlugin implements OrgOperateTaskConstants {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String idStr = (String)this.getView().getFormShowParameter().getCustomParam("id");
        // Long.parseLong throws if the parameter is missing or not numeric.
        DynamicObject orgOperateTaskDy = OrgOperateTaskRepository.getInstance().getOrgOperateTaskById(Long.parseLong(idStr));
        this.getModel().setValue("error", orgOperateTaskDy.getString("errormessage"));

    }
}
