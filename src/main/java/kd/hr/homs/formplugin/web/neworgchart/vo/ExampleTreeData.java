/*
 * A serializable tree node that holds an id, a map of display fields and its child nodes.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExampleTreeData implements Serializable {
    private static final long serialVersionUID = 6696168167052103009L;

    private String id;
    /**
     * Both collections start out empty rather than null, so a fresh node can be filled without
     * checking. A setter can still replace either one with null.
     */
    private Map<String, Object> showFields = new HashMap<>();
    private List<ExampleTreeData> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setChildren(List<ExampleTreeData> children) {
        this.children = children;
    }
}
