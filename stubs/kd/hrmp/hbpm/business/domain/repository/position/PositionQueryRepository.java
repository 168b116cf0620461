// Stand-in for the position module's position repository (vendor module) over hbpm_positionhr.
// History model: the current record of a position has id == boid (iscurrentversion "1"); every
// version has the position's boid, its bsed/bsled, and datastatus "0" pending, "1" in effect,
// "2" expired.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionQueryRepository {

    private static final String ENTITY = "hbpm_positionhr";
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    private static DynamicObject first(DynamicObject[] records) {
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject queryBoIdById(long id) {
        return first(Store.query(ENTITY, "id, boid", new QFilter("id", "=", id).toArray(), null, 1)
                .toArray(new DynamicObject[0]));
    }

    public DynamicObject[] queryPositionsPropsByIds(String props, Set<Long> ids) {
        return Store.query(ENTITY, "id, " + props, new QFilter("id", "in", ids).toArray(), null, 0)
                .toArray(new DynamicObject[0]);
    }

    /** The pending (future) versions of the positions. */
    public DynamicObject[] queryPositionFutureVersion(List<Long> boids) {
        QFilter filter = new QFilter("boid", "in", boids).and(new QFilter("datastatus", "=", "0"));
        return Store.query(ENTITY, "id, boid, bsed", filter.toArray(), "bsed", 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryPositionsById(List<Long> ids) {
        return Store.load(ENTITY, new QFilter("id", "in", ids).toArray(), null, 0);
    }

    /** The current, enabled positions of the admin org. */
    public DynamicObject[] queryOrgFirstPosition(long adminOrgId) {
        QFilter filter = new QFilter("adminorg", "=", adminOrgId).and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        return Store.load(ENTITY, filter.toArray(), null, 1);
    }

    public DynamicObject queryDataById(Long id) {
        return first(Store.query(ENTITY, "id, boid, enable, datastatus, bsed, firstbsed",
                new QFilter("id", "=", id).toArray(), null, 1).toArray(new DynamicObject[0]));
    }

    public DynamicObject[] queryPositionInfo(List<Long> ids) {
        return Store.query(ENTITY, "id, firstbsed", new QFilter("id", "in", ids).toArray(), null, 0)
                .toArray(new DynamicObject[0]);
    }

    /** The enabled positions in effect today within the permitted admin orgs and business units. */
    public Integer getAllEnablePositionCountByPerm(AuthorizedOrgResult adminOrgs, HasPermOrgResult orgs) {
        QFilter filter = PositionUtils.getHisFilter(new Date()).and(new QFilter("enable", "=", "1"));
        if (!adminOrgs.isHasAllOrgPerm()) {
            filter.and(new QFilter("adminorg", "in", adminOrgs.getHasPermOrgs()));
        }
        if (!orgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", orgs.getHasPermOrgs()));
        }
        return Store.load(ENTITY, filter.toArray(), null, 0).length;
    }
}
