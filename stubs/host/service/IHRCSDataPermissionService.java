// Stand-in for the HR common service's data rules (hrcs, vendor module): the records of an
// entity that the filters select, each with whether the user's data rule for the permission item
// lets it pass. The data file's "perm" section "datarules" {"ENTITY/ITEM": [ids]} lists the ids
// that pass; an entity and item without a rule let every record pass.
package host.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHRCSDataPermissionService {

    public Map<Object, Boolean> matchDataRule(Long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters, Map<String, Object> customParam) {
        JSONObject perm = Store.section("perm");
        JSONObject rules = perm == null ? null : perm.getJSONObject("datarules");
        JSONArray passing = rules == null ? null : rules.getJSONArray(entityNumber + "/" + permItemId);
        Map<Object, Boolean> result = new HashMap<>();
        for (DynamicObject record : Store.load(entityNumber, filters, null, 0)) {
            result.put(record.getPkValue(), passing == null
                    || passing.stream().anyMatch(id -> Values.same(id, record.getPkValue())));
        }
        return result;
    }
}
