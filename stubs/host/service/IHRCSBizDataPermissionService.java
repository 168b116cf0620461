// Stand-in for the HR common service's data permission service (hrcs) of the vendor's other
// modules. The data file's "perm" section {"adminorgs": [boid, ...]} lists the admin orgs the user
// is granted, each with its subordinates; without it the user has every admin org. Expanded, a
// grant brings in every org below it in the admin-org structures (haos_adminorgstructure), limited
// to the structure projects named in the custom argument when one is given.
package host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;

public class IHRCSBizDataPermissionService {

    private static final long ADMIN_ORG_CLASSIFY = 1010L;

    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entity, String permItem,
            String prop, Map<String, Object> custom) {
        return expanded(custom);
    }

    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entity, String permItem,
            String prop) {
        return expanded(null);
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entity,
            String permItem, String prop, Map<String, Object> custom) {
        return withSub();
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entity,
            String permItem, String prop, Map<String, Object> custom) {
        return withSub();
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entity,
            String permItem, Boolean withSub) {
        return withSub();
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entity, String permItem,
            String prop) {
        return orgTeams();
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entity,
            String permItem, String prop, Date startDate, Date endDate) {
        return orgTeams();
    }

    /** Every admin org (haos_adminorgteam) by its boid. */
    public List<Long> getAllAdminOrgs(Boolean onlyEnabled) {
        List<Long> ids = new ArrayList<>();
        QFilter[] filters = Boolean.TRUE.equals(onlyEnabled) ? new QFilter("enable", "=", "1").toArray() : null;
        for (DynamicObject org : Store.query("haos_adminorgteam", "boid", filters, "number", 0)) {
            ids.add(org.getLong("boid"));
        }
        return ids;
    }

    private static JSONArray granted() {
        JSONObject perm = Store.section("perm");
        return perm == null ? null : perm.getJSONArray("adminorgs");
    }

    private static AuthorizedOrgResultWithSub withSub() {
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        JSONArray granted = granted();
        result.setHasAllOrgPerm(granted == null);
        if (granted != null) {
            granted.forEach(id -> result.getHasPermOrgsWithSub().add(new OrgSubInfo(Values.toLong(id), true)));
        }
        return result;
    }

    private static AuthorizedOrgResult expanded(Map<String, Object> custom) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        JSONArray granted = granted();
        result.setHasAllOrgPerm(granted == null);
        if (granted != null) {
            result.setHasPermOrgs(new ArrayList<>(expand(granted, custom)));
        }
        return result;
    }

    private static AuthorizedOrgTeamResult orgTeams() {
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        JSONArray granted = granted();
        result.setHasAllOrgPerm(granted == null);
        if (granted != null) {
            result.getHasPermOrgTeamMap().put(ADMIN_ORG_CLASSIFY, new ArrayList<>(expand(granted, null)));
        }
        return result;
    }

    private static Set<Long> expand(Collection<Object> granted, Map<String, Object> custom) {
        QFilter projects = null;
        if (custom != null) {
            for (Map.Entry<String, Object> entry : custom.entrySet()) {
                if (entry.getKey().startsWith("hr_dataperm_structprojectid_prop_")) {
                    projects = new QFilter("structproject", "in", Values.toList(entry.getValue()));
                }
            }
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : granted) {
            ids.add(Values.toLong(id));
            QFilter org = new QFilter("orgteam.boid", "=", Values.toLong(id));
            for (DynamicObject struct : Store.query("haos_adminorgstructure", "structlongnumber",
                    new QFilter[] {org, projects}, null, 0)) {
                QFilter below = new QFilter("structlongnumber", "like", struct.getString("structlongnumber") + "!%");
                for (DynamicObject sub : Store.query("haos_adminorgstructure", "orgteam.boid boid",
                        new QFilter[] {below, projects}, null, 0)) {
                    ids.add(sub.getLong("boid"));
                }
            }
        }
        return ids;
    }
}
