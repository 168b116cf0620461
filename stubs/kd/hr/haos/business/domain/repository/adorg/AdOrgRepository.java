// Stand-in for the HR org service's admin-org repository (vendor module): haos_adminorgdetail
// records of the stand-in store. An org's current record has id == boid and iscurrentversion
// "1"; its versions have iscurrentversion "0".
package kd.hr.haos.business.domain.repository.adorg;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AdOrgRepository {

    private static final String ENTITY = "haos_adminorgdetail";

    public static AdOrgRepository getInstance() {
        return new AdOrgRepository();
    }

    public DynamicObject queryByPk(String fields, long pk) {
        return Store.loadReference(ENTITY, pk);
    }

    /** The current records of these orgs, whole. */
    public DynamicObject[] queryOrgInfoByBoId(String fields, List<Long> boids) {
        QFilter filter = new QFilter("boid", "in", boids).and("iscurrentversion", "=", "1");
        return Store.load(ENTITY, filter.toArray(), null, 0);
    }

    /** All records (current and versions) that pass the filter, whole. */
    public DynamicObject[] load(QFilter filter) {
        return Store.load(ENTITY, filter.toArray(), null, 0);
    }
}
