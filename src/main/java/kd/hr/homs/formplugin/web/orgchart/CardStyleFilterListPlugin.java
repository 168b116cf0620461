/*
 * Narrows the card style list by adding two conditions to the list's query filters: cardstyleflag
 * must equal "0" and carddimension must not be 1110.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 卡片样式list插件
 */
public class CardStyleFilterListPlugin extends HRDataBaseList {
    /**
     * 只显示卡片样式标识为0且卡片维度不为1110的样式
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        QFilter idFilter = new QFilter("carddimension", "!=", Long.parseLong("1110"));
        qFilters.add(new QFilter("cardstyleflag", "=", "0"));
        qFilters.add(idFilter);
    }
}
