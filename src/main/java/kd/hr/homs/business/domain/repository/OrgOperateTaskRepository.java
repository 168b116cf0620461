/*
 * Singleton access to org operate tasks (homs_orgoperatetask) through one shared
 * HRBaseServiceHelper bound to that entity. Its single read loads a whole task by id through
 * loadSingle.
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织操作任务：行政组织的异步操作及其各步骤的处理状态。
 */
public class OrgOperateTaskRepository {

    private static final OrgOperateTaskRepository INSTANCE = new OrgOperateTaskRepository();

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("homs_orgoperatetask");

    private OrgOperateTaskRepository() {
    }

    public static OrgOperateTaskRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 整条任务：行政组织、操作、保存状态、错误信息和步骤分录；不存在时为 null
     */
    public DynamicObject getOrgOperateTaskById(Long id) {
        return taskHelper.loadSingle(id);
    }
}
