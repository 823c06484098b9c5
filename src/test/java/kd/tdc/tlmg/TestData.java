package kd.tdc.tlmg;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Stores test records through the platform API. */
public final class TestData {
    private TestData() {
    }

    /** An empty store and user 1 as the current user. */
    public static void reset() {
        DataStore.clear();
        RequestContext.getOrCreate().setCurrUserId(1L);
    }

    /** Saves a record of the entity with the id (0: a new id) and the name/value pairs; returns its id. */
    public static long store(String entityName, long id, Object... nameValues) {
        HRBaseServiceHelper repository = new HRBaseServiceHelper(entityName);
        DynamicObject record = repository.generateEmptyDynamicObject();
        record.set("id", id);
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        repository.saveOne(record);
        return record.getLong("id");
    }

    public static DynamicObject load(String entityName, long id) {
        return new HRBaseServiceHelper(entityName).loadSingle(id);
    }
}
