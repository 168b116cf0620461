// Stand-in for the platform's permission service: the data file's "perm" section {"orgs": [ids]}
// lists the orgs the user may see; without it the user has every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean includeSub) {
        JSONObject perm = Store.section("perm");
        JSONArray orgs = perm == null ? null : perm.getJSONArray("orgs");
        if (orgs == null) {
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        List<Long> ids = new ArrayList<>();
        orgs.forEach(id -> ids.add(Values.toLong(id)));
        return new HasPermOrgResultImpl(false, ids);
    }
}
