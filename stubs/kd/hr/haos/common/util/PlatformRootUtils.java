// Stand-in for the HR org service's platform-root helper (vendor module): the platform's root org
// is the bos_org record without a parent.
package kd.hr.haos.common.util;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class PlatformRootUtils {

    private PlatformRootUtils() {
    }

    public static long getLongRootIdOfPlatform() {
        DynamicObject[] roots = Store.load("bos_org", new QFilter("parent", "is null", null).toArray(), "id", 1);
        return roots.length == 0 ? 0L : roots[0].getLong("id");
    }
}
