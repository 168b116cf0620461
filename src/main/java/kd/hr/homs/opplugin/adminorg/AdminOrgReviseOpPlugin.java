/*
 * Saves each entity's revision inside the operation transaction through AdminOrgReviseService and
 * publishes the id it returns as the string operation variable newOrgIdStr.
 */
package kd.hr.homs.opplugin.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.homs.business.service.domain.service.orgfast.AdminOrgReviseService;

/**
 * 修订信息页面（homs_adminorgdetailrevise）的保存：保存修订，把新版本的 id 以操作变量 newOrgIdStr 交回修订页面。
 */
public class AdminOrgReviseOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject revisePage : e.getDataEntities()) {
            // The same variable key is written once per entity, so when several entities are saved
            // together only the last revision's id remains in newOrgIdStr.
            long newOrgId = new AdminOrgReviseService().revise(revisePage);
            getOption().setVariableValue("newOrgIdStr", String.valueOf(newOrgId));
        }
    }
}
