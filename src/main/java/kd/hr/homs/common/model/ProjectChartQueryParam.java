/*
 * Serializable query settings for a project team chart: query date as text, orgs, root node, chart
 * style, show level, direction and schemeId. removeOrgs returns a copy without orgs or schemeId.
 * The schemeId getter is marked so that fastjson leaves it out when writing JSON.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 项目团队结构图查询方案的内容：方案行 FieldName 中保存的就是它（去掉组织体系管理组织）的 JSON。
 */
public class ProjectChartQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** yyyy-MM-dd，或 today（当天） */
    private String queryDate;
    private List<String> orgs;
    /** 结构图根节点：项目团队的 boid */
    private String currentOrgChartRootNodeId;
    private String chartStyleId;
    private Integer showLevel;
    private String orgChartDirection;
    /** 读出方案时所在方案的 id；不随方案保存 */
    private String schemeId;

    public String getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    /**
     * Returns this so calls can be chained, unlike every other setter here.
     */
    public ProjectChartQueryParam setOrgs(List<String> orgs) {
        this.orgs = orgs;
        return this;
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

    /**
     * serialize = false makes fastjson omit schemeId when writing JSON. The setter carries no such
     * annotation.
     */
    @JSONField(serialize = false)
    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    /** 不带组织体系管理组织的副本（方案中不保存组织，打开时取页面的组织） */
    public ProjectChartQueryParam removeOrgs() {
        // Builds a fresh object and copies five fields into it; orgs and schemeId are never
        // assigned, so both stay null. Example: with orgs ["1","2"] and schemeId "9", the copy has
        // both null, while queryDate, root node, style, level and direction match.
        ProjectChartQueryParam copy = new ProjectChartQueryParam();
        copy.queryDate = queryDate;
        copy.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
        copy.chartStyleId = chartStyleId;
        copy.showLevel = showLevel;
        copy.orgChartDirection = orgChartDirection;
        return copy;
    }
}
