// Stand-in for the platform's permitted-org result, with its serialised form for a page cache.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HasPermOrgResultImpl implements HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    @Override
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public String toSerializeStr() {
        JSONObject text = new JSONObject();
        text.put("allOrgPerm", allOrgPerm);
        text.put("hasPermOrgs", hasPermOrgs);
        return text.toJSONString();
    }

    public static HasPermOrgResult fromSerializeStr(String text) {
        JSONObject json = JSON.parseObject(text);
        return new HasPermOrgResultImpl(json.getBooleanValue("allOrgPerm"),
                json.getJSONArray("hasPermOrgs").toJavaList(Long.class));
    }
}
