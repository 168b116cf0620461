/*
 * Carries the organization chart's filter conditions as a serializable bean: chosen organizations,
 * shown administrative organization types and the cooperation relation types to show, each
 * settable and read back as given.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 组织结构图过滤条件数据
 */
public class OrgChartSchemeField implements Serializable {
    private static final long serialVersionUID = -6302737494469619635L;

    private List<String> orgs; //来自于参数组织参数层

    private List<String> showAdminOrgTypes;//来自于主数据维度

    /**
     * Unlike the two list fields, the relation types are held as one String.
     */
    private String showCooprelTypes; //来自于配置的组织关系类型

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getShowAdminOrgTypes() {
        return showAdminOrgTypes;
    }

    public void setShowAdminOrgTypes(List<String> showAdminOrgTypes) {
        this.showAdminOrgTypes = showAdminOrgTypes;
    }

    public String getShowCooprelTypes() {
        return showCooprelTypes;
    }

    public void setShowCooprelTypes(String showCooprelTypes) {
        this.showCooprelTypes = showCooprelTypes;
    }
}
