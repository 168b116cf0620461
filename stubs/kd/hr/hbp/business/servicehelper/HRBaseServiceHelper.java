// Stand-in for the HR base platform's data service of one entity (vendor module): query rows and
// whole records of the stand-in store. Select lists take dotted paths and aliases
// ("orgteam.name name"); a query by primary key gives the record or null.
package kd.hr.hbp.business.servicehelper;

import host.Host;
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

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The whole record of the primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return Store.loadReference(entityName, pk);
    }

    /** The first whole record that passes the filters, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    /** Whole records that pass the filters (entries included), whatever fields are named. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy, 0);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy, 0);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] records = Store.load(entityName, filters, null, 1);
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityName, filters, null, 0);
    }

    public boolean isExists(Object pk) {
        return Store.exists(entityName, pk);
    }

    public boolean isExists(QFilter filter) {
        return Store.load(entityName, new QFilter[] {filter}, null, 1).length > 0;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            ids[i] = saveOne(records[i]);
        }
        return ids;
    }

    public Object saveOne(DynamicObject record) {
        long id = Store.save(record);
        Host.print("saved " + record.getDataEntityType().getName() + " " + id);
        return id;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : Store.load(entityName, filters, null, 0)) {
            Store.delete(entityName, record.getPkValue());
            Host.print("deleted " + entityName + " " + record.getPkValue());
        }
    }
}
