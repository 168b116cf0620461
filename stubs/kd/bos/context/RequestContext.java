// Stand-in for the platform's request context: the current user, from the data file's "user"
// section ({"id": ..., "name": ...}); user 1 when none is given.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.lang.Lang;

public class RequestContext {

    private final JSONObject user;

    private RequestContext(JSONObject user) {
        this.user = user == null ? new JSONObject() : user;
    }

    public static RequestContext get() {
        return new RequestContext(Store.section("user"));
    }

    public long getCurrUserId() {
        return user.containsKey("id") ? user.getLongValue("id") : 1L;
    }

    /**
     * A fixed language in this stub, whatever the user's; the platform gives the current request's
     * language.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }
}
