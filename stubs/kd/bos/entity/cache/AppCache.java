// Stand-in for the platform's app cache: values per app, kept in the stand-in host until reset.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import host.Store;

public final class AppCache {

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        Map<String, Object> values = Store.state("appcache " + appId, HashMap::new);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
