// Stand-in for the platform's filter-scheme query: a scheme of the current user by its id, or
// null when it is missing or belongs to another user.
package kd.bos.list.query;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;

public class SchemeQuery {

    public FilterScheme getScheme(String schemeId) {
        if (schemeId == null || !schemeId.trim().matches("\\d+")) {
            return null;
        }
        DynamicObject record = Store.loadReference(FilterScheme.ENTITY, schemeId.trim());
        if (record == null || record.getLong("userid") != RequestContext.get().getCurrUserId()) {
            return null;
        }
        return new FilterScheme(record);
    }
}
