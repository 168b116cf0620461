/*
 * A serializable holder for the option lists a chart page offers, such as structure types, query
 * schemes, expand level, legend, fields, card styles, personal styles and filter configurations.
 * It also holds a map of replacement terms that the constructor fills in. Every other field stays
 * null until it is set.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.common.model.ChartFilterConfig;

public class OrgChartEnumList implements Serializable {
    private static final long serialVersionUID = -1868478794403051233L;
    /**
     * 架构类型
     */
    private List<StructProjectType> structProjectTypes;
    /**
     * 方案列表
     */
    private List<QueryScheme> schemeList;
    /**
     * 展开层级
     */
    private Integer orgLevel;
    /**
     * 图例
     */
    private List<Object> legend;
    /**
     * 字段
     */
    private List<NewOrgChartField> fields;
    /**
     * 卡片样式
     */
    private List<OrgChartCardStyle> chartViewSchemeList;
    /**
     * 术语
     */
    private Map<String, String> termRePlace = new HashMap<>();
    /**
     * 个性化样式列表
     */
    private List<PersonalStyleData> personalStyleList;

    /**
     * A list of filter configurations from the common model package, null until set.
     */
    private List<ChartFilterConfig> chartFilterConfigs;

    /**
     * Fills the term map with the keys "orgbu", "collaboration" and "adminorgType". Each value is
     * loaded through ResManager by resource key, with the given literal as the fallback text.
     */
    public OrgChartEnumList() {
        termRePlace.put("orgbu", ResManager.loadKDString("组织体系管理组织", "OrgChartServiceHelper_10", "odc-homs-business", new Object[0]));
        termRePlace.put("collaboration", ResManager.loadKDString("汇报及协作关系", "OrgChartServiceHelper_11", "odc-homs-business", new Object[0]));
        termRePlace.put("adminorgType", ResManager.loadKDString("行政组织类型", "OrgBaseDataCheck_1", "odc-homs-business", new Object[0]));
    }

    public List<ChartFilterConfig> getChartFilterConfigs() {
        return chartFilterConfigs;
    }

    public void setChartFilterConfigs(List<ChartFilterConfig> chartFilterConfigs) {
        this.chartFilterConfigs = chartFilterConfigs;
    }

    public List<PersonalStyleData> getPersonalStyleList() {
        return personalStyleList;
    }

    public void setPersonalStyleList(List<PersonalStyleData> personalStyleList) {
        this.personalStyleList = personalStyleList;
    }

    public List<StructProjectType> getStructProjectTypes() {
        return structProjectTypes;
    }

    public void setStructProjectTypes(List<StructProjectType> structProjectTypes) {
        this.structProjectTypes = structProjectTypes;
    }

    public List<QueryScheme> getSchemeList() {
        return schemeList;
    }

    public void setSchemeList(List<QueryScheme> schemeList) {
        this.schemeList = schemeList;
    }

    public Integer getOrgLevel() {
        return orgLevel;
    }

    public void setOrgLevel(Integer orgLevel) {
        this.orgLevel = orgLevel;
    }

    public List<Object> getLegend() {
        return legend;
    }

    public void setLegend(List<Object> legend) {
        this.legend = legend;
    }

    public List<NewOrgChartField> getFields() {
        return fields;
    }

    public void setFields(List<NewOrgChartField> fields) {
        this.fields = fields;
    }

    public Map<String, String> getTermRePlace() {
        return termRePlace;
    }

    public void setTermRePlace(Map<String, String> termRePlace) {
        this.termRePlace = termRePlace;
    }

    public List<OrgChartCardStyle> getChartViewSchemeList() {
        return chartViewSchemeList;
    }

    public void setChartViewSchemeList(List<OrgChartCardStyle> chartViewSchemeList) {
        this.chartViewSchemeList = chartViewSchemeList;
    }
}
