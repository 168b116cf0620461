// Stand-in for the platform's query service: query rows of the selected fields from the
// stand-in store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null, 0);
    }
}
