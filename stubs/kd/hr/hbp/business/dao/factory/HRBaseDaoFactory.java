// Stand-in for the HR base platform's data access factory (vendor module): query rows of the
// stand-in store.
package kd.hr.hbp.business.dao.factory;

import host.Store;
import kd.hr.hbp.business.dao.IHRBaseDao;

public final class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static IHRBaseDao getInstance(String entityName) {
        return (selectFields, filters, orderBy) -> Store.query(entityName, selectFields, filters, orderBy, 0);
    }
}
