// Stand-in for the HR common service's business data permission (hrcs, vendor module): the admin
// orgs (boids) a user may see are the data file's "perm" section "adminorgs"; none given: all.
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

    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId,
            String propKey, Map<String, Object> customParam) {
        JSONObject perm = Store.section("perm");
        JSONArray orgs = perm == null ? null : perm.getJSONArray("adminorgs");
        List<Long> ids = new ArrayList<>();
        if (orgs != null) {
            orgs.forEach(id -> ids.add(Values.toLong(id)));
        }
        return new AuthorizedOrgResult(orgs == null, ids);
    }
}
