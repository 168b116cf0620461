// Stand-in for the position module's data provider of the pending-version list (vendor module): a
// pending version whose effective date has come without it taking effect has failed; such rows of
// the list's query are recorded in the map handed in, by id.
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionFutureListDataProvider extends ListDataProvider {

    private final Map<Long, DynamicObject> failDataMap;

    public PositionFutureListDataProvider(Map<Long, DynamicObject> failDataMap) {
        this.failDataMap = failDataMap;
    }

    @Override
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        super.setQueryBuilder(queryBuilder);
        failDataMap.clear();
        for (DynamicObject row : Store.load("hbpm_positionhr", queryBuilder.getFilters().toArray(new QFilter[0]), null, 0)) {
            if (row.getDate("bsed") != null && !row.getDate("bsed").after(PositionUtils.getCurrentDate())) {
                failDataMap.put(row.getLong("id"), row);
            }
        }
    }
}
