// Stand-in for the HR org service's admin-org type repository (vendor module): haos_adminorgtype
// records of the stand-in store.
package kd.hr.haos.business.domain.repository.adorg;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AdOrgTypeRepository {

    public static AdOrgTypeRepository getInstance() {
        return new AdOrgTypeRepository();
    }

    /** The first type that passes the filters, whole, or null. */
    public DynamicObject query(String fields, QFilter[] filters) {
        DynamicObject[] types = Store.load("haos_adminorgtype", filters, null, 1);
        return types.length == 0 ? null : types[0];
    }
}
