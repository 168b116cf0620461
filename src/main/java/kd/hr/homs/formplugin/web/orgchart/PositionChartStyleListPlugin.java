/*
 * Chart style list limited to one card dimension: after the base filters are set, every filter on
 * chartstyleentry.cardstyle is removed and a fixed carddimensionid filter is added.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.Iterator;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * hr-homs-formplugin
 * 架构图样式列表（限定卡片维度）
 *
 */
public class PositionChartStyleListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();

        // 去掉默认的卡片样式过滤
        Iterator<QFilter> itQfiters = qFilters.iterator();
        // Removal goes through the iterator so the list can be changed while scanning; null
        // entries are skipped.
        while (itQfiters.hasNext()) {
            QFilter tempQfilter = itQfiters.next();
            if (null != tempQfilter && "chartstyleentry.cardstyle".equals(tempQfilter.getProperty())) {
                itQfiters.remove();
            }
        }

        // 只看卡片维度为1110的样式
        QFilter carddimensionidFilter = new QFilter("carddimensionid", "=", Long.parseLong("1110"));

        // Added after the removal loop, so this filter is never itself dropped.
        qFilters.add(carddimensionidFilter);

    }
}
