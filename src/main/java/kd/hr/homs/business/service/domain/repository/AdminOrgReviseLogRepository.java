/*
 * Singleton reader for revise logs. It holds one HRBaseServiceHelper bound to the revise log
 * entity and loads full logs by a set of ids.
 */
package kd.hr.homs.business.service.domain.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织修订日志的读取。
 */
public class AdminOrgReviseLogRepository {

    private static final AdminOrgReviseLogRepository INSTANCE = new AdminOrgReviseLogRepository();

    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper(AdminOrgReviseLogConstants.REVISE_LOG_ENTITY);

    private AdminOrgReviseLogRepository() {
    }

    public static AdminOrgReviseLogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 整条日志（含修订明细与修订前的组织版本）
     */
    public DynamicObject[] loadLogInfoById(Set<Long> ids) {
        // Loads full data entities, so the entryentity details are available to the caller. Ids
        // that are not found are simply absent from the array.
        return logHelper.loadDynamicObjectArray(new QFilter("id", "in", ids));
    }
}
