// Stand-in for the HR base platform's org tree template helper (vendor module): dates as days,
// and the filter of the permitted admin orgs, an org permitted with its subordinates bringing in
// every org below it in the current admin-org structures (haos_adminorgstructure).
package kd.hr.hbp.business.servicehelper.org;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

public final class TreeTemplateHelper {

    private TreeTemplateHelper() {
    }

    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permResult, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (OrgSubInfo org : permResult.getHasPermOrgsWithSub()) {
            ids.add(org.getOrgId());
            if (!org.isContainsSub()) {
                continue;
            }
            for (DynamicObject struct : Store.query("haos_adminorgstructure", "structlongnumber",
                    new QFilter[] {new QFilter("orgteam.boid", "=", org.getOrgId())}, null, 0)) {
                for (DynamicObject sub : Store.query("haos_adminorgstructure", "orgteam.boid boid", new QFilter[] {
                        new QFilter("structlongnumber", "like", struct.getString("structlongnumber") + "!%")}, null, 0)) {
                    ids.add(sub.getLong("boid"));
                }
            }
        }
        return new QFilter(field, "in", ids);
    }

    /** The page-cache keys of an org tree's root and its structure long number. */
    public static final String ROOT_ID = "org_tree_root_id";
    public static final String ROOT_LONG_NUMBER = "org_tree_root_longnumber";

    /** The rows whose structure long number is a permitted org's, or under one permitted with its subtree. */
    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub perm, String propKey) {
        QFilter filter = new QFilter("id", "in", new Long[0]);
        for (OrgSubInfo org : perm.getHasPermOrgsWithSub()) {
            filter.or(new QFilter("structlongnumber", "=", org.getLongStructNumber()));
            if (org.isContainsSub()) {
                filter.or(new QFilter("structlongnumber", "like", org.getLongStructNumber() + "!%"));
            }
        }
        return filter;
    }

    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        pageCache.remove(ROOT_ID);
        pageCache.remove(ROOT_LONG_NUMBER);
    }
}
