// Stand-in for the HR common service's data permission (hrcs) of the vendor's other modules. The
// data file's "perm" section holds the current user's data permission: "adminorgs" lists the
// admin orgs ({"id": boid, "sub": true|false}, sub = with the orgs below it in the structure);
// without it the user has every admin org.
package host.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

public class IHRCSBizDataPermissionService {

    private static JSONArray adminOrgGrants() {
        JSONObject perm = Store.section("perm");
        return perm == null ? null : perm.getJSONArray("adminorgs");
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entity,
            String permItem, String key) {
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        JSONArray grants = adminOrgGrants();
        result.setHasAllOrgPerm(grants == null);
        if (grants != null) {
            for (int i = 0; i < grants.size(); i++) {
                JSONObject grant = grants.getJSONObject(i);
                result.getHasPermOrgsWithSub().add(new OrgSubInfo(grant.getLong("id"), grant.getBooleanValue("sub")));
            }
        }
        return result;
    }

    /** The permitted admin orgs, those below an org granted with its sub-orgs included. */
    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entity, String permItem,
            String key) {
        AuthorizedOrgResultWithSub withSub = getAuthorizedAdminOrgsWithSub(userId, appId, entity, permItem, key);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(withSub.isHasAllOrgPerm());
        Set<Long> orgs = new LinkedHashSet<>();
        for (OrgSubInfo grant : withSub.getHasPermOrgsWithSub()) {
            orgs.add(grant.getOrgId());
            if (grant.isContainsSub()) {
                orgs.addAll(subOrgs(grant.getOrgId()));
            }
        }
        result.setHasPermOrgs(new ArrayList<>(orgs));
        return result;
    }

    /** The admin orgs below an org in the current structure (by the structure's long numbers). */
    private static List<Long> subOrgs(Long orgId) {
        List<Long> subs = new ArrayList<>();
        QFilter current = new QFilter("iscurrentversion", "=", "1");
        for (DynamicObject own : Store.load("haos_adminorgstructure",
                new QFilter[] {current, new QFilter("orgteam", "=", orgId)}, null, 0)) {
            QFilter below = new QFilter("structlongnumber", "like", own.getString("structlongnumber") + "!%")
                    .and("structproject", "=", own.getLong("structproject.id"));
            for (DynamicObject row : Store.load("haos_adminorgstructure", new QFilter[] {current, below}, null, 0)) {
                subs.add(row.getLong("orgteam.id"));
            }
        }
        return subs;
    }
}
