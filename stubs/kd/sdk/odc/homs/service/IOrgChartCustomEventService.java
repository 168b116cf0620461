// Stand-in for the vendor SDK's extension point of the org chart page: an extension may take over
// the chart's events (none are registered here).
package kd.sdk.odc.homs.service;

import kd.bos.form.plugin.AbstractFormPlugin;

public interface IOrgChartCustomEventService {

    /** Answers the "up one level" event of the chart in place of the page. */
    void nodeUpHoleQuery(AbstractFormPlugin plugin, String eventArgs);
}
