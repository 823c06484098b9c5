// Stand-in for the host platform's application caches: one in-process cache per application id.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, HRAppCacheImpl> CACHES = new ConcurrentHashMap<>();

    public static HRAppCacheImpl get(String appId) {
        return CACHES.computeIfAbsent(appId, key -> new HRAppCacheImpl());
    }
}
