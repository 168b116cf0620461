/*
 * Serializable pair of a list of admin org ids, held as strings, and one card style id.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 结构图配色的匹配范围：图中的行政组织与所用的卡片样式。
 */
public class OrgChartColorMatchBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No default value, so the getter returns null until the list is set. The setter keeps the
     * given list without copying it.
     */
    private List<String> adminOrgIdList;
    private String cardStyleId;

    public List<String> getAdminOrgIdList() {
        return adminOrgIdList;
    }

    public void setAdminOrgIdList(List<String> adminOrgIdList) {
        this.adminOrgIdList = adminOrgIdList;
    }

    public String getCardStyleId() {
        return cardStyleId;
    }

    public void setCardStyleId(String cardStyleId) {
        this.cardStyleId = cardStyleId;
    }
}
