// Stand-in for the HR common service's business-data permission (vendor module): the admin orgs
// (boids) the user may see are the data file's "perm" section {"adminorgs": [boids]}; without
// it the user has every admin org. A listed org is granted on its own (not with its subordinates).
// Project teams likewise from {"projectteams": [boids]}.
package host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
    private static final long PROJECT_TEAM_CLASSIFY = 1020L;
    private static final String PROJECT_TEAM_ENTITY = "haos_projteambaseinfo";

    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entity, String permItem,
            String propKey, Map<String, Object> customParam) {
        JSONObject perm = Store.section("perm");
        JSONArray orgs = perm == null ? null : perm.getJSONArray("adminorgs");
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(orgs == null);
        List<Long> ids = new ArrayList<>();
        if (orgs != null) {
            orgs.forEach(id -> ids.add(Values.toLong(id)));
        }
        result.setHasPermOrgs(ids);
        return result;
    }

    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entity, String permItem,
            String propKey) {
        return getUserAdminOrgs(userId, appId, entity, permItem, propKey, null);
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entity,
            String permItem, String propKey) {
        return getUserAdminOrgsWithSub(userId, appId, entity, permItem, propKey, null);
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entity,
            String permItem, String propKey, Map<String, Object> customParam) {
        AuthorizedOrgResult orgs = getUserAdminOrgs(userId, appId, entity, permItem, propKey, customParam);
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        result.setHasAllOrgPerm(orgs.isHasAllOrgPerm());
        for (Long id : orgs.getHasPermOrgs()) {
            OrgSubInfo org = new OrgSubInfo(id, false);
            QFilter filter = new QFilter("adminorg", "=", id).and("iscurrentversion", "=", "1")
                    .and("structproject", "=", 1010L);
            for (DynamicObject struct : Store.load("haos_adminorgstruct", filter.toArray(), "id", 1)) {
                org.setLongStructNumber(struct.getString("structlongnumber"));
            }
            result.getHasPermOrgsWithSub().add(org);
        }
        return result;
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entity,
            String permItem, String propKey, Map<String, Object> customParam) {
        return getUserAdminOrgsWithSub(userId, appId, entity, permItem, propKey, customParam);
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entity,
            String permItem, Boolean withSub) {
        return getUserAdminOrgsWithSub(userId, appId, entity, permItem, null, null);
    }

    /**
     * The permitted org teams by classify: for the project-team entity the data file's
     * "perm": {"projectteams": [boids]} under the project-team classify (1020), without it every
     * team; for the others the permitted admin orgs under the admin-org classify (1010).
     */
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entity, String permItem,
            String propKey) {
        if (PROJECT_TEAM_ENTITY.equals(entity)) {
            JSONObject perm = Store.section("perm");
            JSONArray teams = perm == null ? null : perm.getJSONArray("projectteams");
            AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
            result.setHasAllOrgPerm(teams == null);
            if (teams != null) {
                List<Long> ids = new ArrayList<>();
                teams.forEach(id -> ids.add(Values.toLong(id)));
                result.getHasPermOrgTeamMap().put(PROJECT_TEAM_CLASSIFY, ids);
            }
            return result;
        }
        AuthorizedOrgResult orgs = getUserAdminOrgs(userId, appId, entity, permItem, propKey, null);
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        result.setHasAllOrgPerm(orgs.isHasAllOrgPerm());
        if (!orgs.isHasAllOrgPerm()) {
            result.getHasPermOrgTeamMap().put(ADMIN_ORG_CLASSIFY, orgs.getHasPermOrgs());
        }
        return result;
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entity,
            String permItem, String propKey, Date startDate, Date endDate) {
        return getAuthorizedOrgTeams(userId, appId, entity, permItem, propKey);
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
}
