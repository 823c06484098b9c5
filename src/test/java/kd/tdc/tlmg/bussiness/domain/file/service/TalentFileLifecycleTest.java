/*
 * Exercises the talent-file services across a file's lifecycle: invalidating files when a labour
 * relation ends, re-grading from job-change records, clearing the revoke flag, restoring an
 * expired file, rebuilding rel and index rows, and rebinding or invalidating a file when a
 * position record ends. Each test seeds persons, employees, position records and files through
 * TestData helpers, calls one service method and reads the stored rows back. setUp resets TestData
 * and maps each business unit to its admin org before every test.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.TestData;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;

/** J6, J9, J11, J17, J18: terminating, re-grading, revoking, upgrading and rebinding files. */
class TalentFileLifecycleTest {
    private static final String FILE = "tlmg_talentfile";
    private static final String REL = "tlmg_talentfile_rel";
    private static final String INDEX = "tdcs_talentfileindex";
    /**
     * setUp links BU to BU_ORG and OTHER_BU to OTHER_BU_ORG through orgbu rows, so a record in org
     * 403 falls under unit 502.
     */
    private static final long BU = 501L;
    private static final long OTHER_BU = 502L;
    private static final long BU_ORG = 401L;
    private static final long OTHER_BU_ORG = 403L;
    private static final long DAY = 86_400_000L;

    private final TalentFileApplicationService service = new TalentFileApplicationService();
    private final TalentFileDomainService domainService = new TalentFileDomainService();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.store("orgbu", 0L, "adminorg", BU_ORG, "hrbu", BU, "businesstype", "tdc");
        TestData.store("orgbu", 0L, "adminorg", OTHER_BU_ORG, "hrbu", OTHER_BU, "businesstype", "tdc");
    }

    /** An employee (person = employee - 100) and its enterprise relation (id = employee + 500). */
    private static void employee(long employee) {
        TestData.store("hrpi_person", employee - 100, "name", "P" + employee, "number", "N" + employee);
        TestData.store("hrpi_employee", employee, "person", employee - 100);
        TestData.store("hrpi_empentrel", employee + 500, "employee", employee, "laborreltype", 701L,
                "laborrelstatus", 702L, "iscurrentversion", "1");
    }

    /**
     * Stores a current, valid position-org record starting id days after the epoch, so among one
     * employee's records a higher id starts later, e.g. 605 after 601.
     */
    private static void exp(long id, long employee, long adminOrg, String businessStatus, String primary) {
        TestData.store("hrpi_empposorgrel", id, "employee", employee, "person", employee - 100, "adminorg", adminOrg,
                "businessstatus", businessStatus, "isprimary", primary, "iscurrentversion", "1", "datastatus", "1",
                "startdate", new Date(id * DAY));
    }

    /**
     * Renders each index row as employee@org and sorts the strings, so list equality does not
     * depend on query order; employee 202 in unit 501 reads as 202@501.
     */
    private static List<String> index() {
        return Arrays.stream(new HRBaseServiceHelper(INDEX).query("id", new QFilter[0]))
                .map(row -> row.getLong("employeeid") + "@" + row.getLong("orgid")).sorted().collect(Collectors.toList());
    }

    private static DynamicObject position(long id) {
        return TestData.load("hrpi_empposorgrel", id);
    }

    private static DynamicObject relation(long employee) {
        return TestData.load("hrpi_empentrel", employee + 500);
    }

    private static DynamicObject stored(long id) {
        return TestData.load(FILE, id);
    }

    /**
     * Compares the data on success and the message on failure; String.valueOf turns a null into
     * the text null.
     */
    private static void assertAnswer(boolean success, String text, ApiResult result) {
        assertEquals(success, result.getSuccess(), result::toString);
        assertEquals(text, String.valueOf(success ? result.getData() : result.getMessage()));
    }

    /**
     * Adds one change-record entry pointing the given record at row idAfter of entity;
     * changeEmpjobrel is expected to find it through the message's recordId.
     */
    private static void change(long record, String entity, long idAfter) {
        TestData.store("hrpi_chgrecordentry", 0L, "record", record, "entity", entity, "idafter", idAfter, "chgmode", "0");
    }

    /**
     * Wrapped in a HashMap because Map.of is immutable and the error-path test removes
     * chgcategoryId.
     */
    private static Map<String, Object> message(long recordId) {
        return new HashMap<>(Map.of("recordId", recordId, "chgcategoryId", 1010L));
    }

    @Test
    void terminateFileInvalidatesEveryActiveFileOnce() {
        employee(201);
        TestData.file(1001, 201, BU, "1", 601);
        TestData.file(1011, 201, OTHER_BU, "1", 605);
        employee(202);
        TestData.file(1021, 202, BU, "1", 602);
        // A second, non-current relation row with status 709 is the leaving relation whose status
        // the invalidated files take.
        DynamicObject leaving = TestData.load("hrpi_empentrel",
                TestData.store("hrpi_empentrel", 0L, "employee", 201L, "laborreltype", 701L, "laborrelstatus", 709L));

        assertAnswer(true, "处理成功。", service.terminateFile(201L, leaving));
        DynamicObject[] files = TestData.rows(FILE, "employee", 201L);
        // Two rows per TestData.file call (1001/1002 and 1011/1012, as later tests read 1002 and
        // 1012), so all four must be invalid, including the one in the other unit.
        assertEquals(4, files.length);
        for (DynamicObject file : files) {
            assertEquals("2", file.getString("datastatus"));
            assertNotNull(file.getDate("brled"));
            assertEquals(709L, file.getLong("laborrelstatus_id"));
        }
        DynamicObject[] rels = TestData.rows(REL, "employee", 201L);
        assertEquals(2, rels.length);
        for (DynamicObject rel : rels) {
            assertEquals("0", rel.getString("status"));
            assertNotNull(rel.getDate("bsled"));
        }
        assertEquals(List.of("202@501"), index());
        assertEquals("1", stored(1021L).getString("datastatus"));

        // A repeated push still succeeds, with a message that nothing is left to invalidate.
        assertAnswer(true, "没有此员工相关档案信息或者此员工已经失效所有档案，请勿重复推送！", service.terminateFile(201L, leaving));
    }

    @Test
    void jobChangeMessageRegradesActiveFiles() {
        employee(201);
        TestData.file(1001, 201, BU, "1", 601);
        // File 1011 is already invalid, so it keeps its old level 711.
        TestData.file(1011, 201, OTHER_BU, "2", 605);
        TestData.store("hrpi_empjobrel", 731L, "employee", 201L, "joblevel", 721L, "jobgrade", 722L, "job", 723L);
        change(901L, "hrpi_employee", 201L);
        change(901L, "hrpi_empjobrel", 731L);

        assertAnswer(true, "人才档案职级职等调整处理成功。", service.changeEmpjobrel(message(901L)));
        for (long id : new long[]{1001L, 1002L}) {
            assertEquals(721L, stored(id).getLong("joblevel_id"));
            assertEquals(722L, stored(id).getLong("jobgrade_id"));
        }
        assertEquals(711L, stored(1011L).getLong("joblevel_id"));

        TestData.store("hrpi_empjobrel", 732L, "employee", 201L, "joblevel", 741L, "jobgrade", 742L);
        // updateEmpJob takes the job relation directly, with no change record.
        service.updateEmpJob(201L, TestData.load("hrpi_empjobrel", 732L));
        assertEquals(741L, stored(1001L).getLong("joblevel_id"));
        assertEquals(742L, stored(1001L).getLong("jobgrade_id"));
    }

    @Test
    void jobChangeMessageErrorPaths() {
        employee(201);
        TestData.file(1001, 201, BU, "1", 601);
        employee(202);
        change(903L, "hrpi_employee", 202L);
        change(904L, "hrpi_employee", 201L);
        change(904L, "hrpi_empjobrel", 799L);

        // No entries exist for record 902, so the lookup fails.
        assertAnswer(false, "查询人事事务变动记录信息失败。", service.changeEmpjobrel(message(902L)));
        Map<String, Object> noType = message(904L);
        noType.remove("chgcategoryId");
        assertAnswer(false, "变动类型ID为空。", service.changeEmpjobrel(noType));
        // Record 903 names employee 202, who has no file, so the call succeeds without work.
        assertAnswer(true, "不处理不存在有效档案的人员。", service.changeEmpjobrel(message(903L)));
        // Record 904 names job relation 799, which was never stored, so there is no level to apply
        // and 1001 keeps 711.
        assertAnswer(true, "不处理不存在职级职等的人员。", service.changeEmpjobrel(message(904L)));
        assertEquals(711L, stored(1001L).getLong("joblevel_id"));
    }

    @Test
    void refreshRevokeFlagClearsOnlyInvalidRevocableFiles() {
        TestData.file(1001, 201, BU, "2", 601);
        TestData.file(1011, 201, OTHER_BU, "1", 605);
        TestData.file(1021, 202, BU, "2", 602);
        for (long id : new long[]{1001L, 1011L, 1021L}) {
            TestData.store(FILE, id, "canrevokeinvalid", Boolean.TRUE);
        }
        service.refreshRevokeFlag(Set.of());
        assertTrue(stored(1001L).getBoolean("canrevokeinvalid"));

        // Only invalid files of the given employees are cleared: 1011 is 201's but active, and
        // 1021 is invalid but belongs to 202.
        service.refreshRevokeFlag(Set.of(201L));

        assertFalse(stored(1001L).getBoolean("canrevokeinvalid"));
        assertTrue(stored(1011L).getBoolean("canrevokeinvalid"));
        assertTrue(stored(1021L).getBoolean("canrevokeinvalid"));
    }

    @Test
    void refreshRevokeFlagByTaskClearsFilesInvalidatedOverADayAgo() {
        Date now = new Date();
        TestData.file(1001, 201, BU, "2", 601);
        TestData.file(1011, 202, BU, "2", 602);
        // 1001 was invalidated two days before now and 1011 one hour before (DAY / 24), so only
        // 1001 is past the one-day limit.
        TestData.store(FILE, 1001L, "canrevokeinvalid", Boolean.TRUE, "brled", new Date(now.getTime() - 2 * DAY));
        TestData.store(FILE, 1011L, "canrevokeinvalid", Boolean.TRUE, "brled", new Date(now.getTime() - DAY / 24));

        service.refreshRevokeFlagByTask(now, 77L);

        assertFalse(stored(1001L).getBoolean("canrevokeinvalid"));
        assertEquals(77L, stored(1001L).getLong("modifier_id"));
        assertTrue(stored(1011L).getBoolean("canrevokeinvalid"));
    }

    @Test
    void expiredFileIsRestoredByRevoking() {
        employee(201);
        TestData.file(1001, 201, BU, "1", 601, 605);

        // Employee 299 has no file, so only 201 is returned.
        assertEquals(Set.of(201L), domainService.expireFile(Set.of(201L, 299L)));
        DynamicObject expired = stored(1001L);
        assertEquals("2", expired.getString("datastatus"));
        assertNotNull(expired.getDate("brled"));
        assertTrue(expired.getBoolean("canrevokeinvalid"));
        // the invalidation closed the rel rows together and removed the index row; an older rel row stays closed
        Date closed = new Date();
        for (DynamicObject rel : TestData.rows(REL, "boid", 1001L)) {
            TestData.store(REL, rel.getLong("id"), "status", "0", "bsled", closed);
        }
        long older = TestData.store(REL, 0L, "boid", 1001L, "empposrel", 607L, "employee", 201L, "org", BU,
                "status", "0", "bsled", new Date(closed.getTime() - DAY));
        // Dropping 201's index rows lets the final check show that revoking rebuilds them.
        domainService.deleteTalentFileIndexDataByEmployeeIds(List.of(201L));

        service.updateRevokeTalentFile(201L, 101L);

        for (long id : new long[]{1001L, 1002L}) {
            DynamicObject restored = stored(id);
            assertEquals("1", restored.getString("datastatus"));
            // Compared as whole days since the epoch (integer division by DAY), so the stored time
            // of day does not matter.
            assertEquals(7258032000000L / DAY, restored.getDate("bsled").getTime() / DAY);
            assertNull(restored.getDate("brled"));
            assertFalse(restored.getBoolean("canrevokeinvalid"));
        }
        for (long exp : new long[]{601L, 605L}) {
            DynamicObject rel = TestData.rows(REL, "empposrel", exp)[0];
            assertEquals("1", rel.getString("status"));
            assertNull(rel.getDate("bsled"));
        }
        assertEquals("0", TestData.load(REL, older).getString("status"));
        assertEquals(List.of("201@501"), index());
    }

    @Test
    void upgradeRelDataLinksCurrentRecordsOfFilesWithoutRel() {
        exp(601, 201, BU_ORG, "1", "1");
        exp(605, 201, BU_ORG, "1", "0");
        exp(606, 201, BU_ORG, "2", "0");
        exp(612, 201, OTHER_BU_ORG, "1", "0");
        TestData.file(1001, 201, BU, "1", 601);
        new HRBaseServiceHelper(REL).deleteByFilter(new QFilter[]{new QFilter("boid", "=", 1001L)});
        exp(602, 202, BU_ORG, "1", "1");
        exp(613, 202, BU_ORG, "1", "0");
        TestData.file(1011, 202, BU, "1", 602);

        service.upgradeTalentFileRelData();

        DynamicObject[] rels = TestData.rows(REL, "boid", 1001L);
        // Only 201's current records in unit 501 are linked: 606 has business status 2 and 612
        // sits in org 403, which maps to unit 502.
        assertEquals(Set.of(601L, 605L), Arrays.stream(rels).map(rel -> rel.getLong("empposrel_id")).collect(Collectors.toSet()));
        for (DynamicObject rel : rels) {
            assertEquals("1", rel.getString("status"));
            assertEquals(201L, rel.getLong("employee_id"));
            assertEquals(BU, rel.getLong("org_id"));
        }
        // File 1011 kept its rel row, so 202's other record 613 gets none.
        assertEquals(0, TestData.rows(REL, "empposrel", 613L).length);
    }

    @Test
    void upgradeIndexRebuildsFromActiveCurrentFiles() {
        TestData.file(1001, 201, BU, "1", 601);
        TestData.file(1011, 202, BU, "2", 602);
        TestData.file(1021, 203, OTHER_BU, "1", 604);
        new HRBaseServiceHelper(INDEX).deleteByFilter(new QFilter[]{new QFilter("employeeid", "=", 203L)});
        // A stray index row for an employee with no file, which the rebuild must drop.
        TestData.store(INDEX, 0L, "employeeid", 299L, "orgid", 599L);

        service.upgradeTalentFileIndexData();

        // 202's file is invalid and 203's lost row is restored, leaving 201 in unit 501 and 203 in
        // unit 502.
        assertEquals(List.of("201@501", "203@502"), index());
    }

    @Test
    void endOfARecordRebindsOrInvalidatesTheFile() {
        employee(201);
        // Record 601 is primary and has ended (status 2); 605 is active but not primary.
        exp(601, 201, BU_ORG, "2", "1");
        exp(605, 201, BU_ORG, "1", "0");
        TestData.file(1001, 201, BU, "1", 601, 605);
        for (long exp : new long[]{601L, 605L}) {
            TestData.store("tlmg_talentfileatt", 0L, "talentfile", 1002L, "boid", 1001L, "empposrel", exp);
        }
        DynamicObject empEn = relation(201);

        // The ended record lies in unit 501, so a call for the other unit finds nothing to handle.
        assertAnswer(true, "没有要处理的数据", domainService.updateEmpTermination(position(601L), empEn, null, OTHER_BU));

        // With 605 still active, file 1001 stays valid and is rebound to 605, taking its isprimary
        // 0; the prior version becomes a non-current row reached through sourcevid, and row 1002
        // is invalidated.
        assertAnswer(true, "处理成功", domainService.updateEmpTermination(position(601L), empEn, null, BU));
        DynamicObject current = stored(1001L);
        assertEquals("1", current.getString("datastatus"));
        assertEquals(605L, current.getLong("empposrel_id"));
        assertEquals("0", current.getString("isprimary"));
        DynamicObject history = stored(current.getLong("sourcevid"));
        assertEquals("0", history.getString("iscurrentversion"));
        assertEquals(605L, history.getLong("empposrel_id"));
        assertEquals("2", stored(1002L).getString("datastatus"));

        employee(203);
        exp(604, 203, BU_ORG, "1", "1");
        exp(614, 203, BU_ORG, "2", "0");
        TestData.file(1021, 203, BU, "1", 604, 614);
        // Ending the non-primary record 614 leaves file 1021 valid and bound to primary record
        // 604.
        assertAnswer(true, "处理成功", domainService.updateEmpTermination(position(614L), relation(203), null, BU));
        assertEquals("1", stored(1021L).getString("datastatus"));
        assertEquals(604L, stored(1021L).getLong("empposrel_id"));

        employee(202);
        exp(602, 202, BU_ORG, "2", "1");
        TestData.file(1011, 202, BU, "1", 602);
        // 202's only record has ended, so there is nothing to rebind to and both rows of file 1011
        // are invalidated.
        assertAnswer(true, "处理成功", domainService.updateEmpTermination(position(602L), relation(202), null, BU));
        assertEquals("2", stored(1011L).getString("datastatus"));
        assertEquals("2", stored(1012L).getString("datastatus"));
    }
}
