// Stand-in for the host platform's application cache: one shared map of values per region.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache {
    private static final Map<String, IAppCache> REGIONS = new HashMap<>();

    private AppCache() {
    }

    public static synchronized IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new IAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        });
    }
}
