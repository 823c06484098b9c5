// Stand-in for the host platform's application cache: an in-process map that keeps the stored objects.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
