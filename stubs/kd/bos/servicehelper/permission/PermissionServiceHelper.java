// Stand-in for the platform's permission service: the data file's "perm" section {"orgs": [ids]}
// lists the orgs the user may see; without it the user has every org. Its "items"
// ["ENTITY/PERMITEM", ...] lists the function permissions the user holds; without it, all.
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

    public static boolean checkPermission(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    /**
     * userId is ignored here, so every user has the same rights, unlike the platform's per-user
     * check.
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONObject perm = Store.section("perm");
        JSONArray items = perm == null ? null : perm.getJSONArray("items");
        return items == null || items.contains(entityNum + "/" + permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    /** The platform's permission item "view" (47150e89000000ac) on the entity. */
    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, "47150e89000000ac");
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
