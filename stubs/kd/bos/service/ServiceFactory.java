// Stand-in for the platform's service factory: the org service reads the stand-in store; the
// platform's root org is the bos_org record without a parent (0 when there is none).
package kd.bos.service;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) {
            IOrgService service = () -> {
                DynamicObject[] roots = Store.load("bos_org", new QFilter[] {new QFilter("parent", "is null", null)},
                        "id", 1);
                return roots.length == 0 ? 0L : roots[0].getLong("id");
            };
            return type.cast(service);
        }
        throw new UnsupportedOperationException("no stand-in service " + type.getName());
    }
}
