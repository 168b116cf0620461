/*
 * Limits the chart style list to records whose carddimensionid is the org or project card
 * dimension.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;

/**
 * @Description 图形类维度过滤控制
 */
public class ChartStyleFilterListPlugin extends HRDataBaseList {


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // super runs first, so this condition is added next to the base filters.
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        QFilter  carddimensionidFilter  =new QFilter("carddimensionid", "in", Arrays.asList(OrgChartConstants.ORG_CARDDISSION ,OrgChartConstants.PROJECT_CARDDISSION));
        qFilters.add(carddimensionidFilter);
    }
}
