/*
 * Serializable holder of an id, a name and a SearchChartData with the saved query conditions.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 组织结构图的个性化样式：名称与保存时的查询条件（含结构图样式与根组织）；其余内容是前端的微调，
 * 原样保存在 content_tag 中。
 */
public class PersonalStyleData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Starts as an empty SearchChartData, so the getter is not null by default. setSearchChartData
     * accepts null, though, and would undo that.
     */
    private SearchChartData searchChartData = new SearchChartData();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchChartData getSearchChartData() {
        return searchChartData;
    }

    public void setSearchChartData(SearchChartData searchChartData) {
        this.searchChartData = searchChartData;
    }
}
