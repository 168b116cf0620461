/*
 * Serializable recursive tree node: an id fixed at construction, a map of displayed field values,
 * and a list of child nodes of the same type, so nested example cards form a tree.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 卡片样式设计器中示例卡片的数据。
 */
public class ExampleTreeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Starts as an empty map, so getShowFields returns null only if setShowFields was passed null.
     */
    private Map<String, Object> showFields = new HashMap<>();
    /**
     * There is no setter for this list; callers add children through the live list that
     * getChildren returns.
     */
    private List<ExampleTreeData> children = new ArrayList<>();

    public ExampleTreeData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getShowFields() {
        return showFields;
    }

    public void setShowFields(Map<String, Object> showFields) {
        this.showFields = showFields;
    }

    public List<ExampleTreeData> getChildren() {
        return children;
    }
}
