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
}
