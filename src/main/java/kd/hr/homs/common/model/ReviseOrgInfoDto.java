/*
 * Mutable holder of a single version id kept as a string, null until set.
 */
package kd.hr.homs.common.model;

/**
 * 修订页面版本控件选中的组织版本。
 */
public class ReviseOrgInfoDto {

    /** 所选版本的 id */
    private String orgId;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
