// Stand-in for the HR org service's history-version helper of admin orgs (vendor module). The
// current record of an org has id = boid; its versions are records with the same boid, and the
// current record's sourcevid is the id of its latest version.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AdminOrgHisServiceHelper {

    private static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorgdetail");

    private AdminOrgHisServiceHelper() {
    }

    /** The versions valid on the date; with effectOnly, only effective data (datastatus 1). */
    public static QFilter queryHisQFilter(Date date, boolean effectOnly) {
        QFilter filter = new QFilter("bsed", "<=", date).and("bsled", ">=", date);
        return effectOnly ? filter.and("datastatus", "=", "1") : filter;
    }

    /** The version records with these ids, by the boid of their org. */
    public static Map<Long, DynamicObject> batchQueryOrgHisData(Set<Long> sourcevids) {
        Map<Long, DynamicObject> versions = new HashMap<>();
        for (DynamicObject version : ADMIN_ORG.query("*", new QFilter[] {new QFilter("id", "in", sourcevids)})) {
            versions.put(version.getLong("boid"), version);
        }
        return versions;
    }

    /** The next sort index under each parent that has current children: their largest plus 1. */
    public static Map<Long, Integer> batchGetMaxIndexUnderOrg(Set<Long> parentIds) {
        Map<Long, Integer> next = new HashMap<>();
        QFilter filter = new QFilter("parentorg", "in", parentIds).and("iscurrentversion", "=", "1");
        for (DynamicObject child : ADMIN_ORG.query("parentorg,index", new QFilter[] {filter})) {
            next.merge(child.getLong("parentorg.id"), child.getInt("index") + 1, Math::max);
        }
        return next;
    }
}
