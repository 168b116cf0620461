// Stand-in for the platform's permission service: the data file's "perm" section {"orgs": [ids]}
// lists the orgs the user may see; without it the user has every org. Its "deny" list names
// what the user may not do, as "ENTITY PERMITEMID" or a whole "ENTITY"; all else is allowed.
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

    /** The platform's permission item "view". */
    private static final String VIEW = "47150e89000000ac";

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

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        JSONObject perm = Store.section("perm");
        JSONArray deny = perm == null ? null : perm.getJSONArray("deny");
        return deny == null || !deny.contains(entityNum) && !deny.contains(entityNum + " " + permItemId);
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return hasSpecificPerm(userId, appId, entityNum, VIEW);
    }
}
