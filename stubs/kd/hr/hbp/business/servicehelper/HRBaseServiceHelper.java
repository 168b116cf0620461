// Stand-in for the HR base platform's data service of one entity (vendor module): query rows and
// records of the stand-in store. Query rows take dotted paths and aliases in the select list
// ("orgteam.name name"); query/queryOne with a select list load only those fields and the id.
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

    /** The first record that passes the filters, its selected fields (references loaded), or null. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = Store.load(entityName, selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.load(entityName, selectFields, filters, null, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, selectFields, filters, orderBy, 0);
    }

    /** The whole record of the primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return Store.loadReference(entityName, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, new QFilter[] {filter});
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.loadReference(entityName, pk);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return Store.load(entityName, filters, null, 1).length > 0;
    }

    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.load(entityName, filters, null, 0)) {
            if (Store.delete(entityName, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = Store.load(entityName, selectFields, filters, orderBy, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.load(entityName, filters, null, 0).length;
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The first query row of the selected fields, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return Store.load(entityName, filters, null, 0);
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

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    /** Stores the changed record over the one with its id. */
    public void updateOne(DynamicObject record) {
        Store.save(record);
    }

    public Object saveOne(DynamicObject record) {
        return Store.save(record);
    }
}
