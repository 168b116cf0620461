package kd.hr.homs.business.service.application;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 行政组织修订日志的应用服务。
 */
public interface IAdminOrgReviseLogApplication {

    /**
     * 日志列表一页数据中各修订明细（entryentity.id）的修订内容
     */
    Map<Long, String> getLogContent(DynamicObjectCollection pageData);
}
