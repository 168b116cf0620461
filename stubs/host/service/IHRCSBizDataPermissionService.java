// Stand-in for the HR common service's business-data permission (vendor module): the admin orgs
// (boids) the user may see are the data file's "perm" section {"adminorgs": [boids]}; without
// it the user has every admin org.
package host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

public class IHRCSBizDataPermissionService {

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

    /** The permitted admin orgs, each without its sub-orgs (the data file lists every one). */
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entity,
            String permItem, String propKey) {
        AuthorizedOrgResult orgs = getAuthorizedAdminOrgSet(userId, appId, entity, permItem, propKey);
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        result.setHasAllOrgPerm(orgs.isHasAllOrgPerm());
        orgs.getHasPermOrgs().forEach(id -> result.getHasPermOrgsWithSub().add(new OrgSubInfo(id, false)));
        return result;
    }
}
