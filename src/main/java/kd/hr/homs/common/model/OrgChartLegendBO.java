/*
 * Serializable legend entry with a colour string and a text string, both set and read without
 * checks.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 结构图图例的一项：配色方案一条规则的颜色与规则说明。
 */
public class OrgChartLegendBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Colour is kept as given; nothing checks its format.
     */
    private String color;
    private String text;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
