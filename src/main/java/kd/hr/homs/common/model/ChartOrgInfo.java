/*
 * Immutable, serializable pair of an admin org type id and a virtual-org flag, both fixed by the
 * constructor.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 结构图中一个行政组织在查询日期的信息：行政组织类型与是否虚拟组织。
 */
public class ChartOrgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, since the constructor accepts any Long.
     */
    private final Long adminOrgTypeId;
    private final boolean virtualOrg;

    public ChartOrgInfo(Long adminOrgTypeId, boolean virtualOrg) {
        this.adminOrgTypeId = adminOrgTypeId;
        this.virtualOrg = virtualOrg;
    }

    public Long getAdminOrgTypeId() {
        return adminOrgTypeId;
    }

    public boolean isVirtualOrg() {
        return virtualOrg;
    }
}
