/*
 * Serializable mutable bean for one card field as used by the org chart: id, key, position index,
 * render value, name, sort value, icon references and an editability flag. Unlike the card
 * designer's field bean, it has no sample data. It overrides toString to give a short key(id)
 * label.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

/**
 * 卡片上可显示的一个字段（homs_cardconfig）。
 */
public class NewOrgChartField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    /**
     * Primitive, so it reads as 0 when setIndex was never called.
     */
    private int index;
    private int render;
    private String name;
    private String fieldSort;
    private String iconClassName;
    private String iconCode;
    private String iconUrl;
    /** 0：不可编辑（组织名称） */
    private Integer isEdit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRender() {
        return render;
    }

    public void setRender(int render) {
        this.render = render;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(String fieldSort) {
        this.fieldSort = fieldSort;
    }

    public String getIconClassName() {
        return iconClassName;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public String getIconCode() {
        return iconCode;
    }

    public void setIconCode(String iconCode) {
        this.iconCode = iconCode;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Boxed, so it returns null when the flag was never set. Check for null before unboxing it or
     * comparing it with 0.
     */
    public Integer getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(Integer isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public String toString() {
        // Example: key "name" with id "12" gives name(12). A null key or id prints as the text
        // null.
        return key + "(" + id + ")";
    }
}
