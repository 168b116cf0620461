/*
 * Serializable mutable bean for one card field: identity, display name and key, render and
 * ordering values, icon references, sample data and an editability flag. It holds no logic; every
 * property is set and read through its own accessor. The primitive and boxed fields behave
 * differently when a value is never set.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

import java.io.Serializable;

/**
 * 卡片样式设计器中的一个字段（homs_cardconfig）。
 */
public class NewCardConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String key;
    /**
     * Primitive, so an unset render value reads as 0 rather than null.
     */
    private int render;
    private String fieldSort;
    /**
     * Also primitive, so every object that never had setIndex called reports index 0, the same
     * value a real first position would have.
     */
    private int index;
    private String iconClassName;
    private String iconCode;
    private String iconUrl;
    /**
     * Kept as a plain string; no parsing or validation happens in this class.
     */
    private String sampleData;
    /** 0：不可编辑（组织名称），1：可编辑 */
    private Integer isEdit;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getRender() {
        return render;
    }

    public void setRender(int render) {
        this.render = render;
    }

    public String getFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(String fieldSort) {
        this.fieldSort = fieldSort;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public String getSampleData() {
        return sampleData;
    }

    public void setSampleData(String sampleData) {
        this.sampleData = sampleData;
    }

    /**
     * Boxed, so it returns null when the flag was never set, unlike the primitive render and
     * index. Unboxing the result without a null check throws NullPointerException.
     */
    public Integer getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(Integer isEdit) {
        this.isEdit = isEdit;
    }
}
