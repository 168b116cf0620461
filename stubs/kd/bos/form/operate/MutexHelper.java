// Stand-in for the platform's mutex service: one lock per entity and record, shared by all pages,
// held from require until release.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import host.Store;

public final class MutexHelper {

    private MutexHelper() {
    }

    private static Map<String, String> locks() {
        return Store.state("mutex", HashMap::new);
    }

    /** Takes the lock of the record for the operation; false, with the reason in errMsg, when it is held. */
    public static boolean require(String entity, Object id, String operationKey, boolean isStrict, StringBuilder errMsg) {
        String key = entity + " " + id;
        String holder = locks().putIfAbsent(key, operationKey);
        if (holder != null) {
            errMsg.append("数据正在进行“").append(holder).append("”操作，已被锁定，请稍后再试。");
            return false;
        }
        return true;
    }

    public static boolean release(String entity, String operationKey, String id) {
        return locks().remove(entity + " " + id, operationKey);
    }
}
