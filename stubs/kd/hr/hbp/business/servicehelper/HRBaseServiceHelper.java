// Stand-in for the HR base platform's data service of one entity (vendor module): query rows and
// whole records of the stand-in store.
package kd.hr.hbp.business.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The whole record of this id (references loaded), or null. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy, 0);
    }

    /** Whole records (references loaded) that pass the filters. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.load(entityName, filters, null, 0);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return Store.load(entityName, filters, null, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityName, filters, null, 0);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] records = Store.load(entityName, filter.toArray(), null, 1);
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.loadReference(entityName, pk);
    }

    public boolean isExists(QFilter filter) {
        return Store.load(entityName, filter.toArray(), null, 1).length > 0;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : Store.load(entityName, filters, null, 0)) {
            Store.delete(entityName, record.getPkValue());
        }
    }

    public boolean isExists(Object pk) {
        return Store.exists(entityName, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            ids[i] = Store.save(records[i]);
        }
        return ids;
    }
}
