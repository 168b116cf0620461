// Stand-in for the platform's code-rule service. The data file's "coderule" section gives a rule
// per entity: {"prefix": "A", "length": 4, "modifiable": false}. Numbers come from a counter;
// recycled numbers are handed out again first; past the serial's length the rule has no number left.
package kd.bos.servicehelper.coderule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * The rule, the counter and the recycled numbers are all kept per entity only: every method
 * ignores its dataEntity and orgId arguments, and recycleNumber accepts any number and always
 * returns true.
 */
public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    private static JSONObject rule(String entity) {
        JSONObject rules = Store.section("coderule");
        return rules == null ? null : rules.getJSONObject(entity);
    }

    public static boolean isExist(String entity, DynamicObject dataEntity, String orgId) {
        return rule(entity) != null;
    }

    public static boolean isModifiable(String entity, DynamicObject dataEntity, String orgId) {
        JSONObject rule = rule(entity);
        return rule == null || rule.getBooleanValue("modifiable");
    }

    public static String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        JSONObject rule = rule(entity);
        if (rule == null) {
            return null;
        }
        Deque<String> recycled = Store.state("coderule recycled " + entity, ArrayDeque::new);
        if (!recycled.isEmpty()) {
            return recycled.pop();
        }
        Map<String, Integer> counters = Store.state("coderule counters", HashMap::new);
        int next = counters.merge(entity, 1, Integer::sum);
        String serial = String.valueOf(next);
        int length = rule.getIntValue("length");
        if (length > 0 && serial.length() > length) {
            throw new KDException("ErrCode_CodeRule", "编码规则的流水号已用完。");
        }
        while (serial.length() < length) {
            serial = "0" + serial;
        }
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + serial;
    }

    public static boolean recycleNumber(String entity, DynamicObject dataEntity, String orgId, String number) {
        Deque<String> recycled = Store.state("coderule recycled " + entity, ArrayDeque::new);
        recycled.push(number);
        return true;
    }
}
