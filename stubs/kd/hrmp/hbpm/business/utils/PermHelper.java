// Stand-in for the position module's HR permission helper (vendor module): the business units
// the user may manage, from the platform's permission service, and filters by them.
package kd.hrmp.hbpm.business.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermHelper {

    private PermHelper() {
    }

    public static HasPermOrgResult getHRPermOrg(String appId, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                appId == null ? "homs" : appId, entity, "47150e89000000ac", true);
    }

    public static HasPermOrgResult getHRPermOrg(String entity) {
        return getHRPermOrg(null, entity);
    }

    /** The records of the entity that belong to the given business units ("org"). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds) {
        return new QFilter("org", "in", orgIds);
    }

    /** The records whose business unit (propKey) the user may manage; all when the user has every unit. */
    public static QFilter getHrPermFilter(String entity, String propKey) {
        HasPermOrgResult perm = getHRPermOrg(entity);
        return perm.hasAllOrgPerm() ? new QFilter("1", "=", 1) : new QFilter(propKey, "in", perm.getHasPermOrgs());
    }
}
