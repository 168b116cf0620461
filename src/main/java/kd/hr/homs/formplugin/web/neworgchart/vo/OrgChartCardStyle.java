/*
 * Serializable bean for one selectable chart style: id, name, a card style string, and two lists
 * of field identifiers, one for every field on the card and one for the default fields.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可选的结构图样式：样式、它的卡片样式内容与卡片上的全部字段、默认字段。
 */
public class OrgChartCardStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String cardStyle;
    /**
     * Both lists start empty and have no setters. Callers fill them through the live lists the
     * getters return, so the getters never return null.
     */
    private List<String> selectedAllFields = new ArrayList<>();
    private List<String> selectedDefaultFields = new ArrayList<>();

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

    public String getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(String cardStyle) {
        this.cardStyle = cardStyle;
    }

    public List<String> getSelectedAllFields() {
        return selectedAllFields;
    }

    public List<String> getSelectedDefaultFields() {
        return selectedDefaultFields;
    }
}
