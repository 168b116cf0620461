/*
 * Immutable triple of an org id, a name and an enable status, all fixed at construction.
 */
package kd.hr.homs.common.model;

/**
 * 拆分确认前校验的一个组织：id、名称与启用状态。
 */
public class OrgChartCheckVO {

    private final Long orgId;

    private final String name;

    /**
     * Enable status is a string, not a boolean, with no restriction on its values.
     */
    private final String enable;

    public OrgChartCheckVO(Long orgId, String name, String enable) {
        this.orgId = orgId;
        this.name = name;
        this.enable = enable;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getEnable() {
        return enable;
    }
}
