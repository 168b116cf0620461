package kd.hr.homs.business.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织数据：组织的当前记录 id 与 boid 相同。
 */
public class HOMSAdminOrgRepository {

    private static final HOMSAdminOrgRepository INSTANCE = new HOMSAdminOrgRepository();

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    private HOMSAdminOrgRepository() {
    }

    public static HOMSAdminOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 组织的当前记录：启用状态、当前生效版本 sourcevid 等
     */
    public DynamicObject getOrgDyByBoId(long orgBoId) {
        return orgHelper.loadSingle(orgBoId);
    }
}
