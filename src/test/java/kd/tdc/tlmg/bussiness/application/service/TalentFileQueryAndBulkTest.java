/*
 * Tests bulk generation of talent files, the file query methods, and the helpers that map admin
 * orgs to BUs, pick the main position record and read labour relations, all against the in-memory
 * TestData store. batchGeneTalentFile returns a map with a successEmpIdSet and an errorInfo map of
 * employee id sets keyed by reason. Generated employees get a current file and a history file,
 * linked by boid and sourcevid, plus attachment, rel and index rows. The employee and file helpers
 * derive ids from the employee id so assertions can predict them, and the bulk tests run under a
 * 60-second timeout.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.TestData;

/** Bulk generation (J7), the file queries (J13, J14) and the BU / employee helpers (J16). */
class TalentFileQueryAndBulkTest {
    private final TalentFileApplicationService service = new TalentFileApplicationService();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /** An employee with HR info and one current position record in the admin org. */
    private static void employee(long employeeId, long personId, boolean withHrInfo, long... adminOrgs) {
        TestData.store("hrpi_person", personId, "name", "P" + personId, "number", "N" + personId);
        TestData.store("hrpi_employee", employeeId, "person", personId);
        if (withHrInfo) {
            // The labour relation row is stored only with withHrInfo; without it, bulk generation
            // reports the employee under EMPINFO_IS_NULL and getEmployeeMap leaves it out.
            TestData.store("hrpi_empentrel", 0L, "employee", employeeId, "laborreltype", 701L,
                    "laborrelstatus", 702L, "iscurrentversion", "1");
        }
        for (long adminOrg : adminOrgs) {
            // Position record ids are employeeId * 10 + adminOrg % 10, so employee 201 in admin
            // org 401 gets 2011.
            TestData.store("hrpi_empposorgrel", employeeId * 10 + adminOrg % 10, "employee", employeeId, "person", personId,
                    "adminorg", adminOrg, "isprimary", "1", "businessstatus", "1", "iscurrentversion", "1",
                    "datastatus", "1", "startdate", new Date());
        }
    }

    private static DynamicObject[] rows(String entity, String name, Object value) {
        return new HRBaseServiceHelper(entity).query(null, new QFilter[]{new QFilter(name, "=", value)});
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> error(Map<String, Object> result, String key) {
        return (Set<Long>) ((Map<String, Object>) result.get("errorInfo")).get(key);
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void batchGeneTalentFileSortsEmployeesAndEndsForOneAndForSeveral() {
        // Only admin org 401 is mapped to BU 501. Employee 204 sits only in 402, which has no
        // mapping, and ends under BU_IS_ZERO; 203 has no position record and ends under
        // EMPPOSORGREL_IS_NULL.
        TestData.store("orgbu", 0L, "adminorg", 401L, "hrbu", 501L, "businesstype", "tdc");
        employee(201L, 101L, true, 401L);
        employee(202L, 102L, false, 401L);
        employee(203L, 103L, true);
        employee(204L, 104L, true, 402L);
        employee(205L, 105L, true, 401L);
        // 207 has no file but an index row in the BU: its file is dropped at saving, with its att and rel rows
        employee(207L, 107L, true, 401L);
        TestData.store("tdcs_talentfileindex", 0L, "employeeid", 207L, "orgid", 501L);

        // Generating 201 alone succeeds, so the second call reports 201 under FILE_EXIST.
        Map<String, Object> one = service.batchGeneTalentFile(Set.of(201L));
        assertEquals(Set.of(201L), one.get("successEmpIdSet"));
        assertEquals(Set.of(), error(one, "FILE_EXIST"));

        Map<String, Object> several = service.batchGeneTalentFile(Set.of(201L, 202L, 203L, 204L, 205L, 207L));
        assertEquals(Set.of(205L), several.get("successEmpIdSet"));
        assertEquals(Set.of(201L, 207L), error(several, "FILE_EXIST"));
        assertEquals(Set.of(202L), error(several, "EMPINFO_IS_NULL"));
        assertEquals(Set.of(203L), error(several, "EMPPOSORGREL_IS_NULL"));
        assertEquals(Set.of(204L), error(several, "BU_IS_ZERO"));
        // Every reason key is present with an empty set when nothing fails for that reason.
        assertEquals(Set.of(), error(several, "SYSTEM_ERROR"));
        // Each generated employee has two file rows: current and history.
        assertEquals(2, rows("tlmg_talentfile", "employee", 201L).length);
        assertEquals(2, rows("tlmg_talentfile", "employee", 205L).length);
        for (long employeeId : new long[]{202L, 203L, 204L, 207L}) {
            assertEquals(0, rows("tlmg_talentfile", "employee", employeeId).length);
        }
        assertEquals(0, rows("tlmg_talentfile_rel", "employee", 207L).length);
        // 2071 is 207 * 10 + 401 % 10, the position record of employee 207.
        assertEquals(0, rows("tlmg_talentfileatt", "empposrel", 2071L).length);

        // An empty input gives an empty success set and an errorInfo map without any reason keys.
        Map<String, Object> empty = service.batchGeneTalentFile(Set.of());
        assertEquals(Set.of(), empty.get("successEmpIdSet"));
        assertTrue(((Map<?, ?>) empty.get("errorInfo")).isEmpty());
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void batchGeneTalentFileLinksCurrentHistoryAttRelAndIndexRows() {
        TestData.store("orgbu", 0L, "adminorg", 401L, "hrbu", 501L, "businesstype", "tdc");
        // User 77 is stamped as creator on the current file, the history file and the attachment
        // rows.
        RequestContext.getOrCreate().setCurrUserId(77L);
        employee(201L, 101L, true, 401L);
        employee(205L, 105L, true, 401L);
        employee(206L, 106L, true, 401L);

        Map<String, Object> result = service.batchGeneTalentFile(Set.of(201L, 205L, 206L));

        assertEquals(Set.of(201L, 205L, 206L), result.get("successEmpIdSet"));
        for (long employeeId : new long[]{201L, 205L, 206L}) {
            DynamicObject[] files = rows("tlmg_talentfile", "employee", employeeId);
            assertEquals(2, files.length, "current and history file of " + employeeId);
            // The two rows come back in no assumed order, so the current one is picked by
            // iscurrentversion.
            DynamicObject current = "1".equals(files[0].getString("iscurrentversion")) ? files[0] : files[1];
            DynamicObject history = current == files[0] ? files[1] : files[0];
            // The current row's boid is its own id, and its sourcevid points to the history row.
            assertEquals(current.getLong("id"), current.getLong("boid"));
            assertEquals(history.getLong("id"), current.getLong("sourcevid"));
            assertEquals("0", history.getString("iscurrentversion"));
            assertEquals(current.getLong("boid"), history.getLong("boid"));
            assertEquals(501L, current.getLong("org_id"));
            assertEquals(401L, current.getLong("affiliateadminorg_id"));
            // With admin org 401 the expected position record ids are 2011, 2051 and 2061.
            assertEquals(employeeId * 10 + 1, current.getLong("empposrel_id"));
            assertEquals("1", current.getString("datastatus"));
            assertEquals(701L, current.getLong("laborreltype_id"));
            assertEquals(77L, current.getLong("creator_id"));
            assertEquals(77L, history.getLong("creator_id"));
            DynamicObject[] atts = rows("tlmg_talentfileatt", "talentfile", history.getLong("id"));
            assertEquals(1, atts.length);
            assertEquals(employeeId * 10 + 1, atts[0].getLong("empposrel_id"));
            assertEquals(77L, atts[0].getLong("creator_id"));
            // The rel row is found by the boid of the current file.
            DynamicObject[] rels = rows("tlmg_talentfile_rel", "boid", current.getLong("id"));
            assertEquals(1, rels.length);
            assertEquals(501L, rels[0].getLong("org_id"));
            assertEquals("1", rels[0].getString("status"));
            DynamicObject[] index = rows("tdcs_talentfileindex", "employeeid", employeeId);
            assertEquals(1, index.length);
            assertEquals(501L, index[0].getLong("orgid"));
        }
    }

    /** A stored talent file of the employee (person = employee - 100) in the BU. */
    private static long file(long id, long boid, long employeeId, long org, String current, String dataStatus) {
        return TestData.store("tlmg_talentfile", id, "boid", boid, "employee", employeeId, "person", employeeId - 100,
                "org", org, "affiliateadminorg", 401L, "empgroup", 1050L, "position", employeeId + 700,
                "apositiontype", "1", "iscurrentversion", current, "datastatus", dataStatus);
    }

    private static long[] ids(Object[] records) {
        // Takes Object[] so that a List turned into an array with toArray can be passed as well.
        return Arrays.stream(records).mapToLong(record -> ((DynamicObject) record).getLong("id")).toArray();
    }

    @Test
    void fileQueriesReturnTheStoredFilesThatMatch() {
        // Employee 201 has history 3002 and current 3001 under boid 3001; 3003 is in BU 502 with
        // datastatus 2; 3004 is another current file in BU 501.
        file(3002L, 3001L, 201L, 501L, "0", "1");
        file(3001L, 3001L, 201L, 501L, "1", "1");
        file(3003L, 3003L, 202L, 502L, "1", "2");
        file(3004L, 3004L, 203L, 501L, "1", "1");
        QFilter[] ofEmployee201 = {new QFilter("employee", "=", 201L)};
        List<QFilter> inBu501 = List.of(new QFilter("org", "=", 501L), new QFilter("iscurrentversion", "=", "1"));

        // Lookup by id finds the current file 3001 but nothing for 3003, whose datastatus is 2.
        assertArrayEquals(new long[]{3001L}, ids(service.queryFilter(3001L)));
        assertEquals(501L, service.queryFilter(3001L)[0].getLong("org.id"));
        assertEquals(0, service.queryFilter(3003L).length);
        // The two-argument form returns 3003 despite datastatus 2, but throws
        // ArrayIndexOutOfBoundsException for the history row 3002.
        assertEquals("2", service.queryFilter("datastatus", 3003L).getString("datastatus"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> service.queryFilter("datastatus", 3002L));
        // The original query returns the org as its raw id 502.
        assertEquals(502L, service.queryOriginalOneById("org,employee", 3003L).get("org"));
        assertEquals(Set.of(3001L, 3002L), Arrays.stream(ids(service.loadDynamicObjectArray(ofEmployee201))).boxed()
                .collect(Collectors.toSet()));
        DynamicObject[] flatRows = service.onlyQueryFieldsByFilter("id,org", new QFilter[]{new QFilter("org", "=", 502L)});
        assertArrayEquals(new long[]{3003L}, ids(flatRows));
        // The flat query gives the org as a plain value, not a referenced object.
        assertEquals(502L, flatRows[0].get("org"));
        // Both rows of employee 201 come back ordered by ascending id.
        assertArrayEquals(new long[]{3001L, 3002L}, ids(service.onlyQueryFieldsByFilterOrderById("id", ofEmployee201)));
        // A page size of 1 keeps the lowest id; size 10 returns both current files in BU 501.
        assertArrayEquals(new long[]{3001L}, ids(service.onlyQueryFieldsByFilterOrderByIdPage(inBu501, "id,employee", 1).toArray()));
        assertArrayEquals(new long[]{3001L, 3004L}, ids(service.onlyQueryFieldsByFilterOrderByIdPage(inBu501, "id", 10).toArray()));
        assertEquals(2, service.onlyQueryFieldsByFilterOrderByIdCount(inBu501));
        // 202's only file has datastatus 2, so it has no enabled file.
        assertTrue(service.isExistEnableFile(201L));
        assertFalse(service.isExistEnableFile(202L));
        // Only 201's current file is returned: its history row and 202's disabled file are left
        // out.
        assertArrayEquals(new long[]{3001L}, ids(service.queryTalentFileByEmployeeIds(List.of(201L, 202L))));
    }

    @Test
    void listAllInfoFromTalentFileGivesEveryMatchingEmployee() {
        file(3001L, 3001L, 201L, 501L, "1", "1");
        file(3002L, 3001L, 201L, 501L, "0", "1");
        file(3003L, 3003L, 202L, 502L, "1", "2");
        file(3004L, 3004L, 203L, 501L, "1", "1");
        file(3005L, 3005L, 204L, 501L, "1", "1");

        // The map is keyed by employee id; 3002 is excluded by the filter, while 202 is kept
        // despite datastatus 2, so the method does not filter on datastatus itself.
        Map<Long, Map<String, Object>> all = service.listAllInfoFromTalentFile(List.of(new QFilter("iscurrentversion", "=", "1")));

        assertEquals(Set.of(201L, 202L, 203L, 204L), all.keySet());
        assertEquals(Map.of("person", 101L, "position", 901L, "apositiontype", "1", "datastatus", "1"), all.get(201L));
        assertEquals("2", all.get(202L).get("datastatus"));
        assertEquals(Set.of(201L, 203L, 204L), service.listAllInfoFromTalentFile(List.of(new QFilter("org", "=", 501L),
                new QFilter("iscurrentversion", "=", "1"))).keySet());
        // A filter that matches nothing gives an empty map.
        assertTrue(service.listAllInfoFromTalentFile(List.of(new QFilter("org", "=", 999L))).isEmpty());
    }

    @Test
    void adminOrgBuMapAndMainPositionRecord() {
        TestData.store("orgbu", 0L, "adminorg", 401L, "hrbu", 501L, "businesstype", "tdc");
        // Admin org 402 has a mapping only under business type "other", so only 401 to 501 is
        // returned; 403 has no row at all.
        TestData.store("orgbu", 0L, "adminorg", 402L, "hrbu", 502L, "businesstype", "other");

        assertEquals(Map.of(401L, 501L), service.batchGetAdminOrg2BuMap(List.of(401L, 402L, 403L)));
        assertTrue(service.batchGetAdminOrg2BuMap(List.of(403L)).isEmpty());
        DynamicObject older = record(1L, "0", 2020);
        DynamicObject newer = record(2L, "0", 2022);
        DynamicObject primary = record(3L, "1", 2019);
        // A primary record is chosen over records with later start dates.
        assertEquals(3L, service.getMainEmpPosOrgRel(List.of(older, primary, newer)).getLong("id"));
        // Without a primary record the latest start date wins whatever the list order; an empty or
        // null list gives null.
        assertEquals(2L, service.getMainEmpPosOrgRel(List.of(older, newer)).getLong("id"));
        assertEquals(2L, service.getMainEmpPosOrgRel(List.of(newer, older)).getLong("id"));
        assertNull(service.getMainEmpPosOrgRel(List.of()));
        assertNull(service.getMainEmpPosOrgRel(null));
    }

    @Test
    void getEmployeeMapGivesTheLabourRelationOfEachEmployee() {
        employee(201L, 101L, true);
        employee(202L, 102L, false);

        Map<Long, Map<String, Object>> employees = service.getEmployeeMap(Set.of(201L, 202L));

        // Employee 202 has no labour relation row, so it is absent from the map.
        assertEquals(Set.of(201L), employees.keySet());
        assertEquals(201L, ((Number) employees.get(201L).get("employee")).longValue());
        assertEquals(701L, ((Number) employees.get(201L).get("laborreltype_id")).longValue());
        assertEquals(702L, ((Number) employees.get(201L).get("laborrelstatus_id")).longValue());
    }

    private static DynamicObject record(long id, String isPrimary, int year) {
        // An unsaved empty record of the position entity; month index 5 makes the start date 1
        // June of the year.
        DynamicObject record = new HRBaseServiceHelper("hrpi_empposorgrel").generateEmptyDynamicObject();
        record.set("id", id);
        record.set("isprimary", isPrimary);
        record.set("startdate", new Date(year - 1900, 5, 1));
        return record;
    }
}
