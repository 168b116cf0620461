// Stand-in for the position module's repository of position bills and work places (vendor module).
package kd.hrmp.hbpm.business.domain.repository.position;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PositionBillQueryRepository {

    private static final PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();

    public static PositionBillQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The enabled work place of the country and city, or null. */
    public DynamicObject queryWorkPlace(long countryId, long cityId) {
        QFilter filter = new QFilter("country", "=", countryId).and(new QFilter("city", "=", cityId))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] places = Store.load("hbss_workplace", filter.toArray(), "number", 1);
        return places.length == 0 ? null : places[0];
    }

    /** The position bill, or null. */
    public DynamicObject findById(Long id) {
        DynamicObject[] bills = Store.load("homs_positionbill", new QFilter("id", "=", id).toArray(), null, 1);
        return bills.length == 0 ? null : bills[0];
    }
}
