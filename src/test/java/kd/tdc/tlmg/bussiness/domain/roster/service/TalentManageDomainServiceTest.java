/*
 * Checks the employee queries of TalentManageDomainService against employee, position-org and
 * job-relation rows inserted over JDBC at DB.HR_URL, and its list and import-record helpers
 * against TestData rows. setUp resets TestData, stores labour statuses and job levels and grades
 * with schemes and sequences, then deletes and reinserts the SQL rows. Filters go in as a map from
 * condition key to a list or single value, and results are compared as sets of employee ids.
 */
package kd.tdc.tlmg.bussiness.domain.roster.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.TestData;

class TalentManageDomainServiceTest {
    private final TalentManageDomainService service = new TalentManageDomainService();

    /**
     * Employees 201, 202 (in service), 203 (not in service), 204 (old version), 205 (not initialised).
     * 201: org 401, position 501, job 801, level 71 (seq 1), grade 75 (seq 1), labour type 701.
     * 202: org 402 (its exp in 401 has ended), position 502, job 802, level 72 (seq 2), grade 76 (seq 2), type 704.
     * 203: org 401, position 501, job 801, level 73 (seq 3), grade 77 (seq 3), type 701.
     */
    @BeforeEach
    void setUp() throws SQLException {
        TestData.reset();
        // Status 702 counts as in service and 703 does not, so 203 only appears when a query names
        // 703.
        TestData.store("laborrelstatus", 702L, "inservice", "1");
        TestData.store("laborrelstatus", 703L, "inservice", "0");
        // Levels 71 to 73 get scheme 91 and sequences 1 to 3; grades 75 to 77 (level + 4) get
        // scheme 92 with the same sequences, e.g. level 72 and grade 76 both have sequence 2.
        for (long level = 71L; level <= 73L; level++) {
            TestData.store("joblevel", level, "joblevelscm", 91L, "joblevelseq", (int) (level - 70));
            TestData.store("jobgrade", level + 4, "jobgradescm", 92L, "jobgradeseq", (int) (level - 70));
        }
        // Shares sequence 2 with level 72 but is in scheme 93, and no job relation uses it.
        TestData.store("joblevel", 74L, "joblevelscm", 93L, "joblevelseq", 2);
        // Deleting first lets each test start from the same SQL rows whatever an earlier test
        // inserted.
        sql("delete from t_hrpi_employee", "delete from t_hrpi_empposorgrel", "delete from t_hrpi_empjobrel",
                "insert into t_hrpi_employee values (201, 101, '1', '1', '1', '2', 701, 702)",
                "insert into t_hrpi_employee values (202, 102, '1', '1', '1', '2', 704, 702)",
                "insert into t_hrpi_employee values (203, 103, '1', '1', '1', '2', 701, 703)",
                "insert into t_hrpi_employee values (204, 104, '0', '1', '1', '2', 701, 702)",
                "insert into t_hrpi_employee values (205, 105, '1', '1', '1', '1', 701, 702)",
                "insert into t_hrpi_empposorgrel values (301, 201, '1', '1', 401, 501)",
                "insert into t_hrpi_empposorgrel values (302, 202, '1', '1', 402, 502)",
                "insert into t_hrpi_empposorgrel values (303, 202, '1', '2', 401, 501)",
                "insert into t_hrpi_empposorgrel values (304, 203, '1', '1', 401, 501)",
                "insert into t_hrpi_empjobrel values (601, 201, '1', '1', 801, 811, 821, 831, 91, 71, 92, 75)",
                "insert into t_hrpi_empjobrel values (602, 202, '1', '1', 802, 811, 821, 831, 91, 72, 92, 76)",
                "insert into t_hrpi_empjobrel values (603, 203, '1', '1', 801, 811, 821, 831, 91, 73, 92, 77)");
    }

    /**
     * Opens a fresh connection per call and runs the statements in order; try-with-resources
     * closes both even when a statement throws.
     */
    private static void sql(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB.HR_URL); Statement statement = connection.createStatement()) {
            for (String text : statements) {
                statement.execute(text);
            }
        }
    }

    private static Set<Long> employees(DataSet dataSet) {
        Set<Long> employees = new HashSet<>();
        for (Row row : dataSet) {
            employees.add(row.getLong("employee"));
        }
        return employees;
    }

    /**
     * Arguments alternate key and value; a null value is kept as a map entry, which the
     * null-position case needs.
     */
    private Set<Long> byFilter(boolean checkPerm, Object... keysAndValues) {
        HashMap<String, Object> conditions = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            conditions.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return employees(service.queryEmployeeByFilter(conditions, checkPerm));
    }

    @Test
    void allCurrentInServiceEmployeesOptionallyWithinOrgs() {
        assertEquals(Set.of(201L, 202L), employees(service.queryEmployeeByAll(new HashSet<>())));
        // Org 401 alone drops 202, whose record there has ended.
        assertEquals(Set.of(201L), employees(service.queryEmployeeByAll(Set.of(401L))));
        assertEquals(Set.of(201L, 202L), employees(service.queryEmployeeByAll(Set.of(401L, 402L))));
    }

    @Test
    void filterByOrgPositionJobAndLabourRelation() {
        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("adminorg", Lists.newArrayList(401L, 402L));
        conditions.put("position", Lists.newArrayList(501L));
        // 203 shares org 401 and position 501 but is out of service, and 202 holds position 502,
        // so 201 is the single row.
        List<Row> rows = Lists.newArrayList(service.queryEmployeeByFilter(conditions, false));
        assertEquals(1, rows.size());
        assertEquals(201L, rows.get(0).getLong("employee"));
        assertEquals(101L, rows.get(0).getLong("person"));
        assertEquals(Set.of(201L), byFilter(false, "job", Lists.newArrayList(801L), "laborreltype", Lists.newArrayList(701L)));
        // a given labour-relation status replaces the in-service default
        assertEquals(Set.of(203L), byFilter(false, "laborrelstatus", Lists.newArrayList(703L)));
        // an empty status list keeps the in-service default
        assertEquals(Set.of(201L, 202L), byFilter(false, "laborrelstatus", Lists.newArrayList()));
        // All three share sequence 811, family 821 and class 831, so level 72 alone picks 202.
        assertEquals(Set.of(202L), byFilter(false, "jobseq", Lists.newArrayList(811L),
                "jobfamily", Lists.newArrayList(821L), "jobclass", Lists.newArrayList(831L), "joblevel", Lists.newArrayList(72L)));
        // null values and keys without a column add no condition
        assertEquals(Set.of(201L, 202L), byFilter(false, "position", null, "unknown", 5L));
    }

    @Test
    void levelAndGradeRangesResolveToIdsAndLeaveTheCallersMap() {
        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("joblevelscm", 91L);
        conditions.put("lowjoblevel", 2);
        conditions.put("highjoblevel", 3);
        conditions.put("laborrelstatus", Lists.newArrayList(702L, 703L));
        // Scheme 91 with sequences 2 to 3 resolves to levels 72 and 73; naming status 703 lets 203
        // in.
        assertEquals(Set.of(202L, 203L), employees(service.queryEmployeeByFilter(conditions, false)));
        // The range keys are gone from the caller's map after the query, so reusing the map drops
        // the range.
        assertEquals(Set.of("joblevelscm", "laborrelstatus"), conditions.keySet());

        assertEquals(Set.of(201L, 202L), byFilter(false, "jobgradescm", 92L, "lowjobgrade", 1, "highjobgrade", 2));
        // Grade sequences 1 to 2 give grades 75 and 76, held by 201 and 202; 2 to 2 gives grade 76
        // only.
        assertEquals(Set.of(202L), byFilter(false, "jobgradescm", 92L, "lowjobgrade", 2, "highjobgrade", 2));
        // a range that matches no level or grade matches nobody
        assertEquals(Set.of(), byFilter(false, "joblevelscm", 91L, "lowjoblevel", 5, "highjoblevel", 9));
        assertEquals(Set.of(), byFilter(false, "jobgradescm", 92L, "lowjobgrade", 5));
    }

    @Test
    void permissionScopeLimitsTheOrgsEvenWhenOrgsAreGiven() {
        // The test expects only the row with the first permission item to count, so user 1's scope
        // is org 402.
        TestData.store("perm_adminorg", 0L, "user", 1L, "app", "tlmg", "entity", "tlmg_talentfile",
                "permitem", "47150e89000000ac", "adminorg", 402L);
        TestData.store("perm_adminorg", 0L, "user", 1L, "app", "tlmg", "entity", "tlmg_talentfile",
                "permitem", "other", "adminorg", 401L);

        // Jobs 801 and 802 match 201 and 202, and the scope keeps only 202.
        assertEquals(Set.of(202L), byFilter(true, "job", Lists.newArrayList(801L, 802L)));
        assertEquals(Set.of(202L), byFilter(true, "adminorg", Lists.newArrayList(402L)));
        // given orgs outside the scope, or none, are held to the scope
        assertEquals(Set.of(), byFilter(true, "adminorg", Lists.newArrayList(401L)));
        assertEquals(Set.of(202L), byFilter(true, "adminorg", Lists.newArrayList(401L, 402L)));
        assertEquals(Set.of(202L), byFilter(true, "adminorg", Lists.newArrayList()));
        // a user without scope is not restricted
        RequestContext.getOrCreate().setCurrUserId(2L);
        assertEquals(Set.of(201L, 202L), byFilter(true, "job", Lists.newArrayList(801L, 802L)));
    }

    @Test
    void noConditionsGiveAllCurrentInServiceEmployees() {
        assertEquals(Set.of(201L, 202L), byFilter(false));
        // Sequence 2 without a scheme still gives 202 only, since no job relation uses level 74.
        assertEquals(Set.of(202L), byFilter(false, "lowjoblevel", 2, "highjoblevel", 2));
    }

    @Test
    void talentListAndImportedEmployeeRecords() {
        DynamicObject record = service.generateEmptyDynamicObject();
        record.set("employee", 201L);
        record.set("status", "1");
        // The test expects save to fill the new record's id, read back next.
        service.save(new DynamicObject[]{record});
        long id = record.getLong("id");
        assertEquals("1", service.queryPkId(id).getString("status"));

        DynamicObject loaded = service.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "=", 201L)})[0];
        loaded.set("status", "2");
        service.update(new DynamicObject[]{loaded});
        assertEquals("2", TestData.load("tlmg_talentmanagelist", id).getString("status"));
        assertEquals(1, service.query("id,status", new QFilter[]{new QFilter("status", "=", "2")}).length);
        assertEquals(0, service.query("id", new QFilter[]{new QFilter("status", "=", "1")}).length);

        long kept = TestData.store("tlmg_importemployee", 0L, "employee", 201L, "batch", "b1");
        TestData.store("tlmg_importemployee", 0L, "employee", 202L, "batch", "b2");
        DynamicObject[] imported = service.queryImportEmployee("id,employee", new QFilter[]{new QFilter("batch", "=", "b1")});
        assertEquals(1, imported.length);
        assertEquals(201L, imported[0].get("employee"));
        service.deleteImportEmployeeByFilter(new QFilter[]{new QFilter("batch", "=", "b2")});
        // After b2 is deleted, a query with null filters is expected to return only the b1 row.
        assertEquals(Set.of(kept), new HashSet<>(Arrays.asList(
                Arrays.stream(service.queryImportEmployee("id", null)).map(row -> row.getLong("id")).toArray(Long[]::new))));
        assertNull(service.queryPkId(12345L));
    }
}
