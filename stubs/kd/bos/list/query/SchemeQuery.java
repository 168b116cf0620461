// Stand-in for the platform's filter scheme query: a scheme of the current user by its id, or
// null when it is missing or another user's.
package kd.bos.list.query;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class SchemeQuery {

    public FilterScheme getScheme(String schemeId) {
        if (schemeId == null || !schemeId.matches("\\d+")) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", Long.parseLong(schemeId))
                .and("userid", "=", RequestContext.get().getCurrUserId());
        DynamicObject[] found = Store.load("bos_filterscheme", filter.toArray(), null, 1);
        return found.length == 0 ? null : new FilterScheme(found[0]);
    }
}
