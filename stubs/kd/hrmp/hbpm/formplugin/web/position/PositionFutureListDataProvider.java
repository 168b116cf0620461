// Stand-in for the position module's data provider of the pending-version list (vendor module): a
// pending version whose effective date has come without it taking effect has failed; such rows
// are recorded in the map handed in, by id.
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionFutureListDataProvider extends ListDataProvider {

    private final Map<Long, DynamicObject> failDataMap;

    public PositionFutureListDataProvider(Map<Long, DynamicObject> failDataMap) {
        this.failDataMap = failDataMap;
    }

    @Override
    public DynamicObjectCollection getData(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = super.getData(entity, filters, orderBy);
        failDataMap.clear();
        for (DynamicObject row : rows) {
            if (row.getDate("bsed") != null && !row.getDate("bsed").after(PositionUtils.getCurrentDate())) {
                failDataMap.put(row.getLong("id"), row);
            }
        }
        return rows;
    }
}
