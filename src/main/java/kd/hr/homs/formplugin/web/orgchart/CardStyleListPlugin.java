/*
 * Narrows the card style list by adding conditions to the query filters. A data-permission filter
 * built by ChartHelper from the show parameter, keyed on carddimension and adminorg, is added only
 * on the standard bos_list form. The record whose id is 1010 is always excluded.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 卡片样式过滤插件
 */
public class CardStyleListPlugin extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(CardStyleListPlugin.class);
    private final static Long VIRTUAL_ORG_TYPE_ID = 1010L;

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // This is the event's own list, so filters added here after super.setFilter still reach
        // the query.
        List<QFilter> filters = setFilterEvent.getQFilters();
        super.setFilter(setFilterEvent);
        if (HRStringUtils.equals("bos_list", this.getView().getFormShowParameter().getFormId())) {
            //过滤数据权限
            QFilter permissionFilter = ChartHelper.buildPermissionFilter(this.getView().getFormShowParameter(),
                    "carddimension",
                    "adminorg");
            // An empty permission filter is skipped, leaving the list unrestricted by permission.
            if (!HRObjectUtils.isEmpty(permissionFilter))
                filters.add(permissionFilter);
        }
        // Applied on every form id, not only bos_list.
        filters.add(new QFilter("id", "!=", VIRTUAL_ORG_TYPE_ID));
    }
}
