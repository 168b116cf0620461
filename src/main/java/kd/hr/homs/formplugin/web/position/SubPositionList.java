/*
 * Filters and post-processes a list of positions whose parent is one given position. setFilter
 * reads the parent id and an optional search date from the form's custom parameters, sorts by
 * administrative org, and adds version, status and parent conditions to the event's filter list.
 * beforePackageData reads a history date from a different custom parameter. When that date is
 * present, it hands the page rows and the adminorg field to a helper for that date.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 子岗位列表插件
 */
public class SubPositionList extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(SubPositionList.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        String newOrderBy = "adminorg.id asc";
        setFilterEvent.setOrderBy(newOrderBy);

        Object currentObjectPKId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // -1L is the fallback when the parent id is missing or not numeric. For example, "123"
        // gives 123L, while "abc" is logged and -1L stays in the parent filter.
        Long id = -1L;
        if (Objects.nonNull(currentObjectPKId)) {

            try {
                id = Long.parseLong(currentObjectPKId.toString());
            } catch (NumberFormatException ex) {
                logger.info(String.format("SubPositionList parent'id is not longFormat : %s", currentObjectPKId));
            }
        }
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // The map is cast without checking its types; only its "searchdate" entry is read.
        Map<String, String> maps = (Map) this.getView().getFormShowParameter().getCustomParam("customvariables");
        QFilter hisFilter = null;
        if(Objects.nonNull(maps)){
            Date date = PositionUtils.formatDate(maps.get("searchdate"));
            hisFilter = PositionUtils.getHisFilter(date);
        }

        // With no customvariables map, or when getHisFilter yields null, the list falls back to
        // current-version rows.
        if(Objects.nonNull(hisFilter)){
            qFilters.add(hisFilter);
        }else{
            // 当前版本
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // These conditions are always added, whichever version filter was chosen above.
        qFilters.add(new QFilter("enable", "!=", "0"));
        //选上级
        qFilters.add(new QFilter("parent", "=", id));
        //编制方案得下级岗位 不展示
        qFilters.add(new QFilter("createmode", "!=", "3"));
        qFilters.add(new QFilter("initstatus", "=", "2"));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        // This reads "customPKFilter" and "historyDate", not the "customvariables" and
        // "searchdate" pair used by setFilter. Without a parsable date the rows go out unchanged.
        Map<String, String> maps = (Map) this.getView().getFormShowParameter().getCustomParam("customPKFilter");
        Date date = null;
        if(Objects.nonNull(maps)){
            date = PositionUtils.formatDate(maps.get("historyDate"));
        }
        if(Objects.nonNull(date)){
            PositionHisQueryPageUtil.batchPositionHisList("adminorg",pageData,date);
        }
    }
}
