/*
 * Serializable query conditions for a project team chart: the date as a java.util.Date, plus orgs,
 * root node, chart style, show level, direction and schemeId. Unlike ProjectChartQueryParam, the
 * date is typed and schemeId carries no serialisation exclusion. Moving values between the two
 * needs an explicit date conversion.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 项目团队结构图的查询条件：查询面板发来的，也是页面缓存 CURRENT_SEARCH_CHART_ID 中的。
 */
public class ProjectSearchChartData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The Date reference is stored and returned without copying.
     */
    private Date dateField;
    /** 组织体系管理组织（bos_org 的 id） */
    private List<String> orgs;
    /** 结构图根节点：项目团队的 boid */
    private String currentOrgChartRootNodeId;
    private String chartStyleId;
    /**
     * Boxed and null until set; no range check.
     */
    private Integer showLevel;
    private String orgChartDirection;
    /**
     * Plain field with no fastjson annotation, unlike ProjectChartQueryParam.getSchemeId, so it is
     * not excluded when this object is written.
     */
    private String schemeId;

    public Date getDateField() {
        return dateField;
    }

    public void setDateField(Date dateField) {
        this.dateField = dateField;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public Integer getShowLevel() {
        return showLevel;
    }

    public void setShowLevel(Integer showLevel) {
        this.showLevel = showLevel;
    }

    public String getOrgChartDirection() {
        return orgChartDirection;
    }

    public void setOrgChartDirection(String orgChartDirection) {
        this.orgChartDirection = orgChartDirection;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }
}
