/*
 * Tests how talent files are created, updated and invalidated from position records, and how
 * licences are occupied or released by employee. In setUp, BU_ORG is linked to business unit BU,
 * so records under BU_ORG count as belonging to an HR business unit and records under OTHER_ORG do
 * not. Each test builds employees, their position records and any existing files, then calls one
 * batch entry point. It then reads the id lists that the result sorts each record into. Licence
 * refusal, ended records and underway business are each shown to keep records out of the success
 * list.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tlmg.TestData;

/** J2-J5 and J8: talent files driven by position records (hrpi_empposorgrel), and licences by employee. */
class TalentFileByPositionTest {
    private static final String FILE = "tlmg_talentfile";
    private static final String REL = "tlmg_talentfile_rel";
    private static final String INDEX = "tdcs_talentfileindex";
    /**
     * Business unit id, stored as an org in setUp.
     */
    private static final long BU = 501L;
    private static final long BU_ORG = 401L;
    private static final long OTHER_ORG = 402L;

    private final TalentFileApplicationService service = new TalentFileApplicationService();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.store("org", BU, "number", "BU01");
        // Links admin org BU_ORG to BU with businesstype tdc; OTHER_ORG gets no such row.
        TestData.store("orgbu", 0L, "adminorg", BU_ORG, "hrbu", BU, "businesstype", "tdc");
    }

    /** An employee (person = employee - 100) with its enterprise relation and job record. */
    private static void employee(long employee) {
        TestData.store("hrpi_person", employee - 100, "name", "P" + employee, "number", "N" + employee);
        TestData.store("hrpi_employee", employee, "person", employee - 100);
        // Labour relation type 701 and status 702 are read back from an invalidated file in
        // invalidKeepsTheLabourRelationOnTheFile.
        TestData.store("hrpi_empentrel", 0L, "employee", employee, "laborreltype", 701L, "laborrelstatus", 702L,
                "iscurrentversion", "1");
        TestData.store("hrpi_empjobrel", 0L, "employee", employee, "joblevel", 711L, "jobgrade", 712L, "job", 713L,
                "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1");
    }

    /**
     * Stores a current, valid position record under the given id. The tests treat businessStatus
     * "1" as ongoing and "2" as ended, and primary "1" marks the main position. The start date
     * grows with the id, so 601 gives 601 seconds after the epoch.
     */
    private static void exp(long id, long employee, long adminOrg, String businessStatus, String primary) {
        TestData.store("hrpi_empposorgrel", id, "employee", employee, "person", employee - 100, "adminorg", adminOrg,
                "businessstatus", businessStatus, "isprimary", primary, "iscurrentversion", "1", "datastatus", "1",
                "startdate", new Date(id * 1000L));
    }

    private static DynamicObject rel(long exp) {
        // Returns the first relation row for the record; indexing an empty array throws if the
        // record is not linked.
        return TestData.rows(REL, "empposrel", exp)[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> failInfo(HRMServiceResult result) {
        // Refusals are reported inside a successful result, so success is asserted before failInfo
        // is unwrapped from the return data.
        assertTrue(result.isSuccess(), result::toString);
        return (Map<String, List<Long>>) ((Map<String, Object>) result.getReturnData()).get("failInfo");
    }

    @SuppressWarnings("unchecked")
    private static List<Long> successIds(HRMServiceResult result) {
        // The ids that went through, read from the same return data map.
        return (List<Long>) ((Map<String, Object>) result.getReturnData()).get("successExpIds");
    }

    @Test
    @SuppressWarnings("unchecked")
    void sameBuCheckSortsRecordsByBuAndExistingFile() {
        employee(201);
        exp(601, 201, BU_ORG, "1", "1");
        // Generating a file for 201 first makes 601 a record whose employee already has a file.
        assertEquals(Set.of(201L), service.batchGeneTalentFile(Set.of(201L)).get("successEmpIdSet"));
        employee(202);
        exp(602, 202, BU_ORG, "1", "1");
        exp(603, 202, OTHER_ORG, "1", "0");

        // The duplicate 602 and the unknown 699 are included, and each id is reported once, in a
        // single list.
        HRMServiceResult result = service.checkSameBuTalentFileByEmpPosOrgRel(List.of(601L, 602L, 603L, 699L, 602L));

        assertTrue(result.isSuccess(), result::toString);
        Map<String, List<Long>> data = (Map<String, List<Long>>) result.getReturnData();
        // 699 does not exist, 603 is under OTHER_ORG, 601's employee has a file, and 602's
        // employee has none.
        assertEquals(List.of(699L), data.get("invalidExpIds"));
        assertEquals(List.of(603L), data.get("notHrBuExpIds"));
        assertEquals(List.of(601L), data.get("existTalentFileExpIds"));
        assertEquals(List.of(602L), data.get("notExistTalentFileExpIds"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyEntryChecksTheIdList() {
        List<Function<List<Long>, HRMServiceResult>> entries = List.of(service::checkSameBuTalentFileByEmpPosOrgRel,
                service::createTalentFileByEmpPosOrgRel, service::updateTalentFileByEmpPosOrgRel,
                service::invalidTalentFileByEmpPosOrgRel);
        for (Function<List<Long>, HRMServiceResult> entry : entries) {
            // Empty and null lists get the same message.
            assertEquals("expIdList is empty.", entry.apply(new ArrayList<>()).getMessage());
            assertEquals("expIdList is empty.", entry.apply(null).getMessage());
            // 1001 copies of one id fail the limit, so the size check counts repeated ids.
            HRMServiceResult tooMany = entry.apply(new ArrayList<>(Collections.nCopies(1001, 699L)));
            assertFalse(tooMany.isSuccess());
            assertEquals("The number of expIdList exceeded 1000", tooMany.getMessage());
        }
        // 1000 ids pass (de-duplicated afterwards); unknown ids are all invalid
        HRMServiceResult unknown = service.checkSameBuTalentFileByEmpPosOrgRel(
                new ArrayList<>(Collections.nCopies(1000, 699L)));
        assertTrue(unknown.isSuccess());
        assertEquals(List.of(699L), ((Map<String, List<Long>>) unknown.getReturnData()).get("invalidExpIds"));
    }

    @Test
    void createStopsAtTheLicenceRefusal() {
        employee(201);
        exp(601, 201, BU_ORG, "1", "1");
        // File 1001 for employee 201 in BU is linked to 601, so 601 is reported as already having
        // a file.
        TestData.file(1001, 201, BU, "1", 601);
        employee(202);
        exp(602, 202, BU_ORG, "1", "1");
        exp(603, 202, OTHER_ORG, "1", "0");
        employee(203);
        // Record 604 is ended.
        exp(604, 203, BU_ORG, "2", "1");

        HRMServiceResult result = service.createTalentFileByEmpPosOrgRel(List.of(601L, 602L, 603L, 604L, 699L));

        Map<String, List<Long>> failInfo = failInfo(result);
        // 602 is the only record that passes every check without a file, and its licence is
        // refused, so nothing succeeds.
        assertEquals(List.of(602L), failInfo.get("certExceptExpIds"));
        assertEquals(List.of(604L), failInfo.get("statusErrorExpIds"));
        assertEquals(List.of(601L), failInfo.get("existTalentFileExpIds"));
        assertEquals(List.of(603L), failInfo.get("notHrBuExpIds"));
        assertEquals(List.of(699L), failInfo.get("invalidExpIds"));
        assertEquals(List.of(), failInfo.get("notExistTalentFileExpIds"));
        assertEquals(List.of(), successIds(result));
        // No file or relation row was written for the refused record.
        assertEquals(0, TestData.rows(FILE, "employee", 202L).length);
        assertEquals(0, TestData.rows(REL, "empposrel", 602L).length);
        // nothing without a file yet: only the check's lists come back
        Map<String, List<Long>> existing = failInfo(service.createTalentFileByEmpPosOrgRel(List.of(601L)));
        assertEquals(List.of(601L), existing.get("existTalentFileExpIds"));
        assertEquals(List.of(), existing.get("certExceptExpIds"));
    }

    @Test
    void updateLeavesRefusedAndEndedRecordsUnlinked() {
        employee(201);
        exp(601, 201, BU_ORG, "1", "1");
        TestData.file(1001, 201, BU, "1", 601);
        // Employee 201 gets a second, non-primary record 605 that is ongoing, and an ended record
        // 606.
        exp(605, 201, BU_ORG, "1", "0");
        exp(606, 201, BU_ORG, "2", "0");
        employee(202);
        exp(602, 202, BU_ORG, "1", "1");

        HRMServiceResult result = service.updateTalentFileByEmpPosOrgRel(List.of(605L, 606L, 602L));

        Map<String, List<Long>> failInfo = failInfo(result);
        // 605 would join 201's existing file but its licence is refused, 606 is ended, and 602's
        // employee has no file to update.
        assertEquals(List.of(605L), failInfo.get("certExceptExpIds"));
        assertEquals(List.of(606L), failInfo.get("statusErrorExpIds"));
        assertEquals(List.of(602L), failInfo.get("notExistTalentFileExpIds"));
        assertEquals(List.of(), successIds(result));
        // The refused record is not linked to the file.
        assertEquals(0, TestData.rows(REL, "empposrel", 605L).length);
        assertEquals(1002L, TestData.load(FILE, 1001L).getLong("sourcevid"));
        // only ended records: reported as status errors
        assertEquals(List.of(606L), failInfo(service.updateTalentFileByEmpPosOrgRel(List.of(606L))).get("statusErrorExpIds"));
    }

    @Test
    void invalidClosesTheLastRecordOfAFile() {
        employee(201);
        // For 201, record 601 is ended and record 611 is still ongoing.
        exp(601, 201, BU_ORG, "2", "1");
        exp(611, 201, BU_ORG, "1", "0");
        TestData.file(1001, 201, BU, "1", 601);
        employee(202);
        exp(602, 202, BU_ORG, "2", "1");
        exp(610, 202, BU_ORG, "1", "0");
        // File 1011 of employee 202 is linked to both 602 and 610, so 602 is not its last record.
        TestData.file(1011, 202, BU, "1", 602, 610);
        employee(203);
        exp(604, 203, BU_ORG, "2", "1");
        TestData.file(1021, 203, BU, "1", 604);
        // An underway business row with status 1 for employee 203.
        TestData.store("tlmg_underwaybusiness", 0L, "employee", 203L, "path", "盘点", "status", "1");

        HRMServiceResult result = service.invalidTalentFileByEmpPosOrgRel(List.of(601L, 602L, 604L, 611L));

        Map<String, List<Long>> failInfo = failInfo(result);
        // Only 601 succeeds: it is ended and is the last record of file 1001.
        assertEquals(List.of(601L), successIds(result));
        // 611 is still ongoing, so it is reported as a status error.
        assertEquals(List.of(611L), failInfo.get("statusErrorExpIds"));
        assertEquals(List.of(602L), failInfo.get("certExceptExpIds"));
        // 604 is ended, but 203 has underway business.
        assertEquals(List.of(604L), failInfo.get("existUnderwayBusinessExpIds"));
        // Files 1001 and 1002 both end with datastatus 2 and a brled date.
        for (long id : new long[]{1001L, 1002L}) {
            DynamicObject invalid = TestData.load(FILE, id);
            assertEquals("2", invalid.getString("datastatus"));
            assertNotNull(invalid.getDate("brled"));
        }
        // The relation of 601 is closed, with status 0 and a bsled date.
        assertEquals("0", rel(601).getString("status"));
        assertNotNull(rel(601).getDate("bsled"));
        // Employee 201's index rows are removed, while employee 203's index row further down
        // remains.
        assertEquals(0, TestData.rows(INDEX, "employeeid", 201L).length);
        // a file keeping another record is left alone when the licence is refused
        assertEquals("1", TestData.load(FILE, 1011L).getString("datastatus"));
        assertEquals("1", rel(602).getString("status"));
        // underway business holds the last file back
        assertEquals("1", TestData.load(FILE, 1021L).getString("datastatus"));
        assertEquals("1", rel(604).getString("status"));
        assertEquals(1, TestData.rows(INDEX, "employeeid", 203L).length);
    }

    @Test
    void invalidKeepsTheLabourRelationOnTheFile() {
        employee(201);
        exp(601, 201, BU_ORG, "2", "1");
        TestData.file(1001, 201, BU, "1", 601);

        assertEquals(List.of(601L), successIds(service.invalidTalentFileByEmpPosOrgRel(List.of(601L))));

        DynamicObject invalid = TestData.load(FILE, 1001L);
        assertEquals("2", invalid.getString("datastatus"));
        // The labour relation values from the employee helper stay on the invalidated file.
        assertEquals(701L, invalid.getLong("laborreltype_id"));
        assertEquals(702L, invalid.getLong("laborrelstatus_id"));
    }

    @Test
    void occupyingLicencesAnswersTheRefusal() {
        employee(201);
        // Employee 201 has a person, yet occupying is refused: the result fails with this message
        // and no data.
        HRMServiceResult refused = service.updateUsedCertCountByEmployee(List.of(201L));
        assertFalse(refused.isSuccess());
        assertEquals("cert is not enough, please check.", refused.getMessage());
        assertNull(refused.getReturnData());

        // Employee 299 is stored without a person and 298 is not stored at all, so neither can
        // occupy a licence.
        TestData.store("hrpi_employee", 299L, "number", "no person");
        HRMServiceResult noPerson = service.updateUsedCertCountByEmployee(List.of(299L, 298L));
        assertFalse(noPerson.isSuccess());
        assertEquals("no valid data to occupy the cert.", noPerson.getMessage());

        // Releasing an empty or null list does not throw.
        assertDoesNotThrow(() -> service.releaseCertByEmployee(new ArrayList<>()));
        assertDoesNotThrow(() -> service.releaseCertByEmployee(null));
    }
}
