/*
 * Within the save transaction, turns each new-org row of the batch bill into one temporary record
 * in haos_adminorgdetail and then points the row at that record. The row's orgid is used as id,
 * boid and sourcevid, so the record is its own first version. Master fields are copied by name.
 * The record is marked current, enabled and TEMP. The row's adminorg is set only after the
 * record's save call returns.
 */
package kd.hr.homs.opplugin.orgbatch;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.homs.business.service.utils.OrgChgUtil;

/**
 * 批量调整单新增组织的保存：单据生效前，新增的组织先存为暂存的行政组织（id 与 boid 为新增行的 orgid），
 * 组织图、合并与拆分都引用它；新增行的行政组织指向它
 */
public class BatchOrgAddSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Each name is read from the batch row and written under the same name on the new admin-org
     * record, so a name added here has to be a field of both.
     */
    private static final List<String> MASTER_FIELDS = Arrays.asList("name", "number", "simplename", "adminorgtype",
            "org", "establishmentdate", "belongcompany", "index", "adminorglayer", "adminorgfunction", "companyarea",
            "city", "workplace", "bsed");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        for (DynamicObject entry : e.getDataEntities()) {
            long orgId = entry.getLong("orgid");
            DynamicObject org = orgHelper.generateEmptyDynamicObject();
            org.set("id", orgId);
            org.set("boid", orgId);
            org.set("sourcevid", orgId);
            MASTER_FIELDS.forEach(field -> org.set(field, entry.get(field)));
            // The parent is stored as the parent's boid, read through the row's parentorg
            // reference, not as the referenced row's own id.
            org.set("parentorg", entry.getLong("parentorg.boid"));
            org.set("bsled", OrgChgUtil.getDefaultBsled());
            org.set("iscurrentversion", "1");
            // TEMP status keeps the record out of the effective data even though it is flagged as
            // the current version and enabled.
            org.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
            org.set("enable", "1");
            // Each record is saved on its own, one save call per row, before the next row is
            // handled.
            orgHelper.save(new DynamicObject[] {org});
            entry.set("adminorg", orgId);
        }
    }
}
