/*
 * Holds the chart export permission flag as an Integer.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

public class OrgChartAuthentication implements Serializable {
    private static final long serialVersionUID = 6912657262182821350L;

    /**
     * Starts at 0, not null, so readers get a value even if permission is never set.
     */
    private Integer hasChartExportPerm = 0;

    public Integer getHasChartExportPerm() {
        return hasChartExportPerm;
    }

    public void setHasChartExportPerm(Integer hasChartExportPerm) {
        this.hasChartExportPerm = hasChartExportPerm;
    }
}
