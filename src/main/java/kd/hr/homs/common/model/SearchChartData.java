/*
 * Serializable chart query conditions: the date as a java.util.Date, string lists of admin org
 * types, orgs and relation types, currentOrgChartRootNodeId and preCurrentNode, filter configs,
 * extra values keyed by condition number, style, position, direction and level. extSearchData is
 * the one member guarded against null; every other reference stays null until set. Compared with
 * OrgChartQueryParam, the date is a Date and openPersonalStyle is a Boolean. It also has
 * preCurrentNode and schemeId but no structProjectId.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织结构图的查询条件：查询日期、组织体系管理组织、行政组织类型、汇报及协作关系、当前顶点组织
 * 与扩展条件（条件编码 -> 选中值）。
 */
public class SearchChartData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The Date reference is stored and returned without copying, so editing the returned Date
     * changes these conditions.
     */
    private Date dateField;
    private List<String> adminOrgTypes;
    private List<String> orgs;
    private List<String> coopRelTypes;
    private String currentOrgChartRootNodeId;
    /**
     * Held apart from currentOrgChartRootNodeId; both are free strings, and nothing here keeps
     * them in step.
     */
    private String preCurrentNode;
    /**
     * No default list; it stays null until set.
     */
    private List<ChartFilterConfig> chartFilterConfigs;
    /**
     * Begins as an empty HashMap, and the setter replaces null, so getExtSearchData can be used
     * without a null check.
     */
    private Map<String, List<String>> extSearchData = new HashMap<>();
    private List<String> teamOtClassify;
    private String chartStyleId;
    private String personalStyleId;
    /**
     * Boolean wrapper with three states, where null means unset; unboxing it in a condition throws
     * NullPointerException.
     */
    private Boolean openPersonalStyle;
    private String schemeId;
    private String positionId;
    private String orgChartDirection;
    /**
     * Boxed, null until set, with no range check.
     */
    private Integer showLevel;

    public Date getDateField() {
        return dateField;
    }

    public void setDateField(Date dateField) {
        this.dateField = dateField;
    }

    public List<String> getAdminOrgTypes() {
        return adminOrgTypes;
    }

    public void setAdminOrgTypes(List<String> adminOrgTypes) {
        this.adminOrgTypes = adminOrgTypes;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getCoopRelTypes() {
        return coopRelTypes;
    }

    public void setCoopRelTypes(List<String> coopRelTypes) {
        this.coopRelTypes = coopRelTypes;
    }

    public String getCurrentOrgChartRootNodeId() {
        return currentOrgChartRootNodeId;
    }

    public void setCurrentOrgChartRootNodeId(String currentOrgChartRootNodeId) {
        this.currentOrgChartRootNodeId = currentOrgChartRootNodeId;
    }

    public String getPreCurrentNode() {
        return preCurrentNode;
    }

    public void setPreCurrentNode(String preCurrentNode) {
        this.preCurrentNode = preCurrentNode;
    }

    public List<ChartFilterConfig> getChartFilterConfigs() {
        return chartFilterConfigs;
    }

    public void setChartFilterConfigs(List<ChartFilterConfig> chartFilterConfigs) {
        this.chartFilterConfigs = chartFilterConfigs;
    }

    public Map<String, List<String>> getExtSearchData() {
        return extSearchData;
    }

    public void setExtSearchData(Map<String, List<String>> extSearchData) {
        // Example: setExtSearchData(null) leaves a new empty map, so getExtSearchData().get("k")
        // returns null instead of throwing. A non-null map is stored by reference.
        this.extSearchData = extSearchData == null ? new HashMap<>() : extSearchData;
    }

    public List<String> getTeamOtClassify() {
        return teamOtClassify;
    }

    public void setTeamOtClassify(List<String> teamOtClassify) {
        this.teamOtClassify = teamOtClassify;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    /**
     * Returns the wrapper as stored, so it may be null; Boolean.TRUE.equals(isOpenPersonalStyle())
     * tests it without unboxing.
     */
    public Boolean isOpenPersonalStyle() {
        return openPersonalStyle;
    }

    public void setOpenPersonalStyle(Boolean openPersonalStyle) {
        this.openPersonalStyle = openPersonalStyle;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getOrgChartDirection() {
        return orgChartDirection;
    }

    public void setOrgChartDirection(String orgChartDirection) {
        this.orgChartDirection = orgChartDirection;
    }

    public Integer getShowLevel() {
        return showLevel;
    }

    public void setShowLevel(Integer showLevel) {
        this.showLevel = showLevel;
    }
}
