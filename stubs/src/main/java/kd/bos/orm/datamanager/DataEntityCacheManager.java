// Stand-in for the host platform's entity cache of one table; the stand-in store keeps no cache, so there is nothing to clear.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String tableName;

    public DataEntityCacheManager(String tableName) {
        this.tableName = tableName;
    }

    public void removeByDt() {
        // every read goes to the store itself
    }
}
