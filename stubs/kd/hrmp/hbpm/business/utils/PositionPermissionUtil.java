// Stand-in for the position module's admin-org permission helper (vendor module): the data file's
// "perm" section may list the admin orgs the user may see ("adminorgs"); without it, all.
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public final class PositionPermissionUtil {

    private PositionPermissionUtil() {
    }

    private static List<Long> adminOrgs() {
        JSONObject perm = Store.section("perm");
        JSONArray orgs = perm == null ? null : perm.getJSONArray("adminorgs");
        if (orgs == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        orgs.forEach(id -> ids.add(Values.toLong(id)));
        return ids;
    }

    /** The data rule on admin orgs the user may see; null when the user sees all. */
    public static QFilter getDataRuleForBdProp(long userId) {
        List<Long> orgs = adminOrgs();
        return orgs == null ? null : new QFilter("id", "in", orgs);
    }

    public static AuthorizedOrgResult getHasPermAdminOrg(long userId) {
        List<Long> orgs = adminOrgs();
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(orgs == null);
        if (orgs != null) {
            result.setHasPermOrgs(orgs);
        }
        return result;
    }
}
