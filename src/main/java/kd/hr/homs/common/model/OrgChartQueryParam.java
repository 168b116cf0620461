/*
 * Serializable set of chart query settings: structProjectId, admin org types, query date as text,
 * orgs, root node, relation types, filter configs, extra search values keyed by condition number,
 * team classification, style ids, direction and show level. It carries much the same content as
 * SearchChartData, with a few differences. Here the date is a String rather than a Date.
 * openPersonalStyle is a primitive boolean rather than a Boolean. It has structProjectId but no
 * preCurrentNode or schemeId.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织结构图查询方案的内容：方案行 FieldName 中保存的就是它的 JSON。
 */
public class OrgChartQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String structProjectId;
    private List<String> adminOrgTypes;
    /** yyyy-MM-dd */
    private String queryDate;
    private List<String> orgs;
    private String currentOrgChartRootNodeId;
    private List<String> coopRelTypes;
    /**
     * No default; it stays null until set, unlike extSearchData.
     */
    private List<ChartFilterConfig> chartFilterConfigs;
    /**
     * Starts as an empty HashMap, and setExtSearchData replaces null with a fresh empty map, so
     * getExtSearchData never returns null. A non-null map passed in is kept by reference, not
     * copied.
     */
    private Map<String, List<String>> extSearchData = new HashMap<>();
    private List<String> teamOtClassify;
    private String chartStyleId;
    private String personalStyleId;
    /**
     * Primitive boolean, so it defaults to false and can never be null, unlike the Boolean in
     * SearchChartData. Copying from that class needs a null check before unboxing.
     */
    private boolean openPersonalStyle;
    private String positionId;
    private String orgChartDirection;
    /**
     * Boxed Integer, null until set. No range is enforced, so zero or negative levels are stored
     * as given.
     */
    private Integer showLevel;

    public String getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(String structProjectId) {
        this.structProjectId = structProjectId;
    }

    public List<String> getAdminOrgTypes() {
        return adminOrgTypes;
    }

    public void setAdminOrgTypes(List<String> adminOrgTypes) {
        this.adminOrgTypes = adminOrgTypes;
    }

    /**
     * Returns the stored text unparsed; nothing here checks the yyyy-MM-dd shape. Turning it into
     * the Date used by SearchChartData needs an explicit parse.
     */
    public String getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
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

    public List<String> getCoopRelTypes() {
        return coopRelTypes;
    }

    public void setCoopRelTypes(List<String> coopRelTypes) {
        this.coopRelTypes = coopRelTypes;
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
        // Example: after setExtSearchData(null), getExtSearchData().put("k", list) succeeds,
        // because the field now holds a new empty HashMap rather than null.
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

    public boolean isOpenPersonalStyle() {
        return openPersonalStyle;
    }

    public void setOpenPersonalStyle(boolean openPersonalStyle) {
        this.openPersonalStyle = openPersonalStyle;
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
