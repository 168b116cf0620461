/*
 * Finds bills still in transit for one administrative organization through a stateless singleton.
 * One method looks up fast disable bills. The other looks up batch-change bills in which the
 * organization is flagged to be disabled.
 */
package kd.hr.homs.business.service.repository;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织的在途单据（已提交、审核中）。
 */
public class HOMSAdminOrgBillRepository {

    private static final HOMSAdminOrgBillRepository INSTANCE = new HOMSAdminOrgBillRepository();

    /**
     * B and D are the submitted and auditing codes in AuditStatusEnum; drafts, approved and
     * discarded bills are not in transit.
     */
    private static final List<String> IN_WAY_STATUS = Arrays.asList("B", "D");

    private HOMSAdminOrgBillRepository() {
    }

    public static HOMSAdminOrgBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 停用该组织的在途停用单（含 billno）；没有时为 null
     */
    public DynamicObject getOrgEnableBill(long orgBoId) {
        // A bill matches when any of its entries names this organization with the disable change
        // type. If several match, queryOne returns a single one.
        return new HRBaseServiceHelper("homs_orgfastchgdisable").queryOne("id,billno", new QFilter[] {
            new QFilter("auditstatus", "in", IN_WAY_STATUS), new QFilter("entryentity.adminorg.boid", "=", orgBoId),
            new QFilter("entryentity.changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE)});
    }

    /**
     * 把该组织设为待停用的在途组织变动批量调整单（含 billno）；没有时为 null
     */
    public DynamicObject getOrgWillEnableBill(long orgBoId) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Works in two steps: first the batch entries that flag this organization for disabling,
        // then each entry's parent bill checked for an in-transit status. The first bill that
        // passes is returned, and entries whose bill is finished are skipped.
        for (DynamicObject entry : new HRBaseServiceHelper("homs_batchorgentity").query("id,billid", new QFilter[] {
            new QFilter("adminorg.boid", "=", orgBoId), new QFilter("tobedisableflag", "=", true)})) {
            DynamicObject bill = billHelper.queryOne("id,billno", new QFilter[] {
                new QFilter("id", "=", entry.getLong("billid")), new QFilter("billstatus", "in", IN_WAY_STATUS)});
            if (bill != null) {
                return bill;
            }
        }
        return null;
    }
}
