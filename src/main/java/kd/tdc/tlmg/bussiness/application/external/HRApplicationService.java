/*
 * Reads the hrpi person master data in two shapes. The repository methods load or query through
 * HRBaseServiceHelper, while queryOrigin goes through QueryServiceHelper for flat rows whose
 * references come back as ids. The list methods copy each flat row's values into a new HashMap
 * keyed by the selected property names, so callers get plain maps. Two repositories are static and
 * shared by every instance; the other entities get a fresh helper per call.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 人员主数据(hrpi)Service。load/query 返回的引用为对象，Origin/JobLevel 返回扁平行，引用为id
 **/
public class HRApplicationService {

    /**
     * Static, so one helper per entity lives as long as the class and serves every instance.
     */
    private static final HRBaseServiceHelper EMP_POS_ORG_REL_REPOSITORY = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper EMP_ENT_REL_REPOSITORY = new HRBaseServiceHelper("hrpi_empentrel");

    public List<DynamicObject> getEmpPosOrgRel(List<Long> empPosOrgRelIds) {
        // Arrays.asList wraps the loaded array in a fixed-size list, so add or remove on the
        // result throws.
        return Arrays.asList(EMP_POS_ORG_REL_REPOSITORY.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)}));
    }

    /**
     * Finds the current-version position/org relation that belongs to one depemp id, for example
     * 301 to relation 601 in Example.
     */
    public DynamicObject getEmpPosOrgRelByDemEmpId(Long depEmpId) {
        return EMP_POS_ORG_REL_REPOSITORY.loadDynamicObject(new QFilter[]{new QFilter("depemp", "=", depEmpId),
                new QFilter("iscurrentversion", "=", "1")});
    }

    public DynamicObject[] empPosOrgRelQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return EMP_POS_ORG_REL_REPOSITORY.query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] empPosOrgRelQueryOriginByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return queryOrigin("hrpi_empposorgrel", selectProperties, filters, orderBys);
    }

    /**
     * selectProperties is not passed on; the whole object matching the filters is loaded.
     */
    public DynamicObject empPosOrgRelQueryOneByQFilter(String selectProperties, QFilter[] filters) {
        return EMP_POS_ORG_REL_REPOSITORY.loadDynamicObject(filters);
    }

    public DynamicObject[] empJobLevelQueryByFilter(String selectProperties, QFilter[] filters) {
        return queryOrigin("hrpi_empjobrel", selectProperties, filters, null);
    }

    /**
     * Returns null on no match; with several matches the first in query order wins, since no order
     * is given.
     */
    public DynamicObject empJobLevelQueryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] empJobs = empJobLevelQueryByFilter(selectProperties, filters);
        return empJobs.length == 0 ? null : empJobs[0];
    }

    /**
     * One map {employee, laborreltype_id, laborrelstatus_id} per current enterprise relation.
     */
    public List<Map<String, Object>> listEmpEntRel(Set<Long> employeeIds) {
        // Keys are employee, laborreltype_id and laborrelstatus_id. Employees without a current
        // relation are absent, and one with two current rows appears twice.
        return Arrays.stream(queryOrigin("hrpi_empentrel", "employee,laborreltype_id,laborrelstatus_id",
                        new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("iscurrentversion", "=", "1")}, null))
                .map(dy -> new HashMap<>(dy.getValues())).collect(Collectors.toList());
    }

    /**
     * As with the position query, selectProperties is ignored and the filters alone pick the row.
     */
    public DynamicObject empEntRelQueryOneByFilter(String selectProperties, QFilter[] filters) {
        return EMP_ENT_REL_REPOSITORY.loadDynamicObject(filters);
    }

    /**
     * One map {id, person} per employee.
     */
    public List<Map<String, Object>> listEmployees(List<Long> employeeIds) {
        // Ids with no employee row are absent. For Example, [201] gives [{id=201, person=101}].
        return Arrays.stream(queryOrigin("hrpi_employee", "id,person", new QFilter[]{new QFilter("id", "in", employeeIds)}, null))
                .map(dy -> new HashMap<>(dy.getValues())).collect(Collectors.toList());
    }

    public DynamicObject[] preWorkInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return new HRBaseServiceHelper("hrpi_preworkexp").query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] projectInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return new HRBaseServiceHelper("hrpi_projectexp").query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] trainInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return new HRBaseServiceHelper("hrpi_trainrecord").query(selectProperties, filters, orderBys);
    }

    /**
     * {success, errorMsg, data:{data:[{entity, idafter, chgmode}]}} from the rows of the change
     * record; a record without rows is not readable.
     */
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        // Ordering by id keeps the entries in stored order. For record 901 in Example this yields
        // the person, employee and depemp rows in that sequence.
        DynamicObject[] entries = queryOrigin("hrpi_chgrecordentry", "entity,idafter,chgmode",
                new QFilter[]{new QFilter("record", "=", recordId)}, "id");
        Map<String, Object> result = new HashMap<>(4);
        // success mirrors whether any entry exists. On failure only errorMsg is added and no data
        // key is present.
        result.put("success", entries.length > 0);
        if (entries.length == 0) {
            result.put("errorMsg", "no change record " + recordId);
            return result;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Arrays.stream(entries).forEach(entry -> rows.add(new HashMap<>(entry.getValues())));
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", rows);
        result.put("data", data);
        return result;
    }

    private DynamicObject[] queryOrigin(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        // toArray with a zero-length array lets the collection size the result.
        return QueryServiceHelper.query(entityName, selectProperties, filters, orderBys).toArray(new DynamicObject[0]);
    }
}
