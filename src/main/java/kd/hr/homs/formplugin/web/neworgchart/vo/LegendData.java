/*
 * Serializable read-only legend entry. It can be built only through fromOrgChartLegendBO, which
 * copies the color and the text from a legend business object.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

import kd.hr.homs.common.model.OrgChartLegendBO;

/**
 * 结构图图例的一项：颜色与说明。
 */
public class LegendData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String color;
    private String text;

    /**
     * A null bo throws NullPointerException on the first getter call.
     */
    public static LegendData fromOrgChartLegendBO(OrgChartLegendBO bo) {
        LegendData legendData = new LegendData();
        legendData.color = bo.getColor();
        legendData.text = bo.getText();
        return legendData;
    }

    public String getColor() {
        return color;
    }

    public String getText() {
        return text;
    }
}
