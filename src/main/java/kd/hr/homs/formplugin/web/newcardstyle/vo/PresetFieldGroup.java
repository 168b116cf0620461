/*
 * Serializable preset group whose id, name and height are fixed at construction, while its list of
 * field configurations is attached later through setList.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 预置的字段组合：名称、卡片高度（px）与组合中的字段。
 */
public class PresetFieldGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final int height;
    /**
     * Not initialised, so getList returns null until setList runs. The list passed in is stored as
     * given, so later changes to it show through this object.
     */
    private List<NewCardConfig> list;

    public PresetFieldGroup(String id, String name, int height) {
        this.id = id;
        this.name = name;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getHeight() {
        return height;
    }

    public List<NewCardConfig> getList() {
        return list;
    }

    public void setList(List<NewCardConfig> list) {
        this.list = list;
    }
}
