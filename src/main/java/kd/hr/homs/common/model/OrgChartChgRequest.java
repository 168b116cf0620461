/*
 * Mutable request holding a list of ChgOrgInfoDto entries and one boolean target flag that applies
 * to the whole list.
 */
package kd.hr.homs.common.model;

import java.util.List;

/**
 * 组织图自定义事件的参数：选中的组织，以及它们是否为目标组织。
 */
public class OrgChartChgRequest {

    /**
     * No default value; it stays null until setOrgList is called.
     */
    private List<ChgOrgInfoDto> orgList;

    private boolean targetOrg;

    public List<ChgOrgInfoDto> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<ChgOrgInfoDto> orgList) {
        this.orgList = orgList;
    }

    public boolean isTargetOrg() {
        return targetOrg;
    }

    public void setTargetOrg(boolean targetOrg) {
        this.targetOrg = targetOrg;
    }
}
