// Stand-in for the host platform's talent-development service that reads a personnel change record from the stand-in store.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExternalService {
    /**
     * The rows of change record recordId (hrpi_chgrecordentry: record, entity, idafter, chgmode), one map a row:
     * {entity: {boid: idafter, chgmode}}; no rows give success false.
     */
    public Map<String, Object> getPerIdByChgCategoryId(Long recordId) {
        DynamicObject[] entries = new HRBaseServiceHelper("hrpi_chgrecordentry")
                .query("entity,idafter,chgmode", new QFilter[]{new QFilter("record", "=", recordId)}, "id");
        Map<String, Object> result = new HashMap<>();
        result.put("success", entries.length > 0);
        if (entries.length == 0) {
            result.put("errorMsg", "no change record " + recordId);
            return result;
        }
        List<Map<String, Map<String, Object>>> rows = new ArrayList<>();
        for (DynamicObject entry : entries) {
            Map<String, Object> value = new HashMap<>();
            value.put("boid", entry.getLong("idafter"));
            value.put("chgmode", entry.getString("chgmode"));
            Map<String, Map<String, Object>> row = new HashMap<>();
            row.put(entry.getString("entity"), value);
            rows.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", rows);
        result.put("data", data);
        return result;
    }
}
