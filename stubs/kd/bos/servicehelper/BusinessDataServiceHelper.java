// Stand-in for the platform's business-data service: whole records from the stand-in store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadReference(type.getName(), pk);
    }

    /**
     * This stub ignores selectProperties and returns whole records, while the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return Store.load(entity, filters, orderBy, top);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.load(entity, filters, null, 0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] records = Store.load(entity, filters, null, 1);
        return records.length == 0 ? null : records[0];
    }
}
