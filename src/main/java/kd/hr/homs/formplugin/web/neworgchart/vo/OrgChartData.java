/*
 * A serializable tree node of the org chart: an organization id, its parent id, an up-roll flag, a
 * virtual organization flag, display fields and child nodes.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrgChartData implements Serializable {
    private static final long serialVersionUID = -8098959189846631271L;
    /**
     * 行政组织id
     */
    private String id;

    /**
     * The parent id is stored next to the children, but nothing here keeps the two in step.
     */
    private String parentId;

    /**
     * 上卷标志
     * 1：上卷
     * 0：本级
     */
    private Integer isUphole;

    /**
     * 是否虚拟组织
     * 0：否
     * 1：是
     */
    private Integer isvirtualorg;

    /**
     * 显示字段
     */
    private Map<String, Object> showFields;

    /**
     * Starts empty rather than null. The up-roll query service prunes this list in place, so any
     * caller that holds a reference to it sees the change.
     */
    private List<OrgChartData> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIsUphole() {
        return isUphole;
    }

    public void setIsUphole(Integer isUphole) {
        this.isUphole = isUphole;
    }

    public Integer getIsvirtualorg() {
        return isvirtualorg;
    }

    public void setIsvirtualorg(Integer isvirtualorg) {
        this.isvirtualorg = isvirtualorg;
    }

    public Map<String, Object> getShowFields() {
        return showFields;
    }

    public void setShowFields(Map<String, Object> showFields) {
        this.showFields = showFields;
    }

    public List<OrgChartData> getChildren() {
        return children;
    }

    public void setChildren(List<OrgChartData> children) {
        this.children = children;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
