/*
 * Serializable holder for one selectable card field: an id, a display name, an int position, and a
 * card dimension name with a sample value. Every value goes through a plain getter and setter with
 * no checks.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 卡片可选的字段（homs_cardconfig）：名称、顺序、卡片维度名称与示例值。
 */
public class CardConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * This is a primitive int, so an object whose setIndex was never called reports 0, and callers
     * cannot tell an unset position from position 0.
     */
    private int index;
    private String carddimensionName;
    /**
     * Stored and returned as text, with no parsing or format check.
     */
    private String sampledate;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCarddimensionName() {
        return carddimensionName;
    }

    public void setCarddimensionName(String carddimensionName) {
        this.carddimensionName = carddimensionName;
    }

    public String getSampledate() {
        return sampledate;
    }

    public void setSampledate(String sampledate) {
        this.sampledate = sampledate;
    }
}
