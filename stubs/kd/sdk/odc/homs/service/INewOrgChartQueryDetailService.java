// Stand-in for the org-chart SDK's extension point (vendor module): lets an extension change the
// org detail shown on the new org chart.
package kd.sdk.odc.homs.service;

import java.util.Map;

public interface INewOrgChartQueryDetailService {

    void afterQueryDetailForExtend(Map<String, Object> result);
}
