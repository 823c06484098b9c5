package kd.tdc.tlmg;

import kd.bos.context.RequestContext;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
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

    /** A file (id = boid) and its history row (id + 1) with the status, active rel rows per record, an index row. */
    public static void file(long id, long employee, long bu, String dataStatus, long... exps) {
        Object[] values = {"boid", id, "employee", employee, "person", employee - 100, "org", bu, "affiliateadminorg", 401L,
                "datastatus", dataStatus, "empposrel", exps[0], "isprimary", "1", "joblevel", 711L, "jobgrade", 712L, "job", 713L,
                "laborreltype", 701L, "laborrelstatus", 702L, "canrevokeinvalid", "0", "bsled", new Date(7258032000000L)};
        store("tlmg_talentfile", id, values);
        store("tlmg_talentfile", id, "iscurrentversion", "1", "sourcevid", id + 1);
        store("tlmg_talentfile", id + 1, values);
        store("tlmg_talentfile", id + 1, "iscurrentversion", "0", "sourcevid", 0L);
        for (long exp : exps) {
            store("tlmg_talentfile_rel", 0L, "boid", id, "empposrel", exp, "employee", employee, "org", bu,
                    "status", "1", "bsed", new Date());
        }
        store("tdcs_talentfileindex", 0L, "employeeid", employee, "orgid", bu);
    }

    public static DynamicObject[] rows(String entity, String property, Object value) {
        return new HRBaseServiceHelper(entity).query("id", new QFilter[]{new QFilter(property, "=", value)});
    }
}
