/*
 * Mutable holder for a single organisation id as a Long, which stays null until set.
 */
package kd.hr.homs.common.model;

/**
 * 组织图事件中传来的一个组织。
 */
public class ChgOrgInfoDto {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
