/*
 * Tests how TalentFileApplicationService moves a talent file to another BU, overwrites chosen
 * fields of active files, and reads a person's work history for display, all against the in-memory
 * TestData store. A file has a current row and history rows that share one boid, and the current
 * row's sourcevid points at its history version; attachment rows hang off a history version, while
 * rel and index rows follow the BU. The history readers return only current-version rows with
 * datastatus 1 of the given person, newest first. Every test resets the store first.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.TestData;

/** Moving a file to another BU (J10), updating chosen fields (J12) and the work history read for display (J15). */
class TalentFileMoveAndHistoryTest {
    private final TalentFileApplicationService service = new TalentFileApplicationService();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Loads the rows of an entity whose named field equals the value; used to count rows and to
     * find attachments by file id.
     */
    private static DynamicObject[] rows(String entity, String name, Object value) {
        return new HRBaseServiceHelper(entity).query(null, new QFilter[]{new QFilter(name, "=", value)}, "id");
    }

    @SuppressWarnings("deprecation")
    private static Date date(int year, int month, int day) {
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // date(2199, 12, 31) is 31 December 2199.
        return new Date(year - 1900, month - 1, day);
    }

    @Test
    void updateMovesTheFileAndWritesANewHistoryVersion() {
        // Current row 3001 points through sourcevid to history row 3002; both share boid 3001 and
        // the far-future end date bsled.
        TestData.store("tlmg_talentfile", 3001L, "boid", 3001L, "sourcevid", 3002L, "employee", 201L, "person", 101L,
                "org", 501L, "affiliateadminorg", 401L, "empgroup", 1050L, "iscurrentversion", "1", "datastatus", "1",
                "bsled", date(2199, 12, 31));
        TestData.store("tlmg_talentfile", 3002L, "boid", 3001L, "sourcevid", 0L, "employee", 201L, "person", 101L,
                "org", 501L, "affiliateadminorg", 401L, "empgroup", 1050L, "iscurrentversion", "0", "datastatus", "1",
                "bsled", date(2199, 12, 31));
        // The attachment belongs to history row 3002; the rel row and both index rows start in BU
        // 501.
        TestData.store("tlmg_talentfileatt", 4001L, "talentfile", 3002L, "boid", 3001L, "empposrel", 601L);
        TestData.store("tlmg_talentfile_rel", 5001L, "boid", 3001L, "employee", 201L, "org", 501L, "empposrel", 601L,
                "status", "1");
        TestData.store("tdcs_talentfileindex", 6001L, "employeeid", 201L, "orgid", 501L);
        // This index row belongs to employee 202 and must keep BU 501 after the move.
        TestData.store("tdcs_talentfileindex", 6002L, "employeeid", 202L, "orgid", 501L);
        // Lower bound for the end date that the move gives the old history row.
        Date before = new Date();

        // Moves file 3001 to org 502, admin org 402 and employee group 1060, as the assertions on
        // those fields show.
        service.update(3001L, 502L, 402L, 1060L);

        DynamicObject current = TestData.load("tlmg_talentfile", 3001L);
        assertEquals(502L, current.getLong("org_id"));
        assertEquals(402L, current.getLong("affiliateadminorg_id"));
        assertEquals(1060L, current.getLong("empgroup_id"));
        assertEquals("1", current.getString("iscurrentversion"));
        // The current row now points to a new history row, not to 3002.
        long newHistoryId = current.getLong("sourcevid");
        DynamicObject newHistory = TestData.load("tlmg_talentfile", newHistoryId);
        assertNotNull(newHistory);
        assertEquals("0", newHistory.getString("iscurrentversion"));
        assertEquals(0L, newHistory.getLong("sourcevid"));
        assertEquals(3001L, newHistory.getLong("boid"));
        assertEquals(502L, newHistory.getLong("org_id"));
        assertEquals(402L, newHistory.getLong("affiliateadminorg_id"));
        assertEquals(1060L, newHistory.getLong("empgroup_id"));
        assertEquals("1", newHistory.getString("datastatus"));
        // The old history row is closed with datastatus 2 and an end date between the start of the
        // test and 2199-01-01, and it keeps the pre-move BU 501.
        DynamicObject oldHistory = TestData.load("tlmg_talentfile", 3002L);
        assertEquals("2", oldHistory.getString("datastatus"));
        assertTrue(!oldHistory.getDate("bsled").before(before) && oldHistory.getDate("bsled").before(date(2199, 1, 1)));
        assertEquals(501L, oldHistory.getLong("org_id"));
        // The attachment is copied to the new history row with the same empposrel 601, and the
        // original stays on 3002.
        DynamicObject[] newAtts = rows("tlmg_talentfileatt", "talentfile", newHistoryId);
        assertEquals(1, newAtts.length);
        assertEquals(601L, newAtts[0].getLong("empposrel_id"));
        assertEquals(1, rows("tlmg_talentfileatt", "talentfile", 3002L).length);
        assertEquals(502L, TestData.load("tlmg_talentfile_rel", 5001L).getLong("org_id"));
        assertEquals(502L, TestData.load("tdcs_talentfileindex", 6001L).getLong("orgid"));
        assertEquals(501L, TestData.load("tdcs_talentfileindex", 6002L).getLong("orgid"));
        // Employee 201 now has three rows: the current one and two history versions.
        assertEquals(3, rows("tlmg_talentfile", "employee", 201L).length);
    }

    @Test
    void updateTalentFileByParamsChangesTheNamedFieldsOfActiveFiles() {
        // Only 3001 and 3002 match employee 201 with datastatus 1, whatever their
        // iscurrentversion; 3003 has datastatus 2 and 3004 belongs to another employee.
        TestData.store("tlmg_talentfile", 3001L, "employee", 201L, "datastatus", "1", "iscurrentversion", "1", "job", 801L);
        TestData.store("tlmg_talentfile", 3002L, "employee", 201L, "datastatus", "1", "iscurrentversion", "0", "job", 801L);
        TestData.store("tlmg_talentfile", 3003L, "employee", 201L, "datastatus", "2", "iscurrentversion", "1", "job", 801L);
        TestData.store("tlmg_talentfile", 3004L, "employee", 202L, "datastatus", "1", "iscurrentversion", "1", "job", 801L);
        HashMap<String, Object> params = new HashMap<>();
        params.put("job", 802L);
        params.put("apositiontype", "2");

        service.updateTalentFileByParams(201L, params);
        // An empty map leaves employee 202's file unchanged.
        service.updateTalentFileByParams(202L, new HashMap<>());

        for (long id : new long[]{3001L, 3002L}) {
            assertEquals(802L, TestData.load("tlmg_talentfile", id).getLong("job_id"));
            assertEquals("2", TestData.load("tlmg_talentfile", id).getString("apositiontype"));
        }
        for (long id : new long[]{3003L, 3004L}) {
            assertEquals(801L, TestData.load("tlmg_talentfile", id).getLong("job_id"));
            // apositiontype was never stored on these rows, so it stays null.
            assertNull(TestData.load("tlmg_talentfile", id).getString("apositiontype"));
        }
    }

    @Test
    void getEmpPosOrgRelInfoListsThePersonsRecordsNewestFirstWithNames() {
        // The newest record carries every reference. Each reference row is stored with the name
        // "<reference> name", and the id returned by store is appended as the field value.
        List<Object> newest = new ArrayList<>(List.of("person", 101L, "iscurrentversion", "1", "datastatus", "1",
                "startdate", date(2022, 3, 1), "enddate", date(2023, 4, 30)));
        for (String reference : new String[]{"company", "adminorg", "position", "job", "workplace", "postype", "variationtype"}) {
            newest.add(reference);
            newest.add(TestData.store(reference, 0L, "name", reference + " name"));
        }
        TestData.store("hrpi_empposorgrel", 601L, newest.toArray());
        // 602 has no references and no end date, so its map holds empty strings for those keys.
        TestData.store("hrpi_empposorgrel", 602L, "person", 101L, "iscurrentversion", "1", "datastatus", "1",
                "startdate", date(2020, 1, 15));
        // 603 is not the current version and 604 belongs to another person; both must be left out.
        TestData.store("hrpi_empposorgrel", 603L, "person", 101L, "iscurrentversion", "0", "datastatus", "1",
                "startdate", date(2021, 1, 1));
        TestData.store("hrpi_empposorgrel", 604L, "person", 102L, "iscurrentversion", "1", "datastatus", "1",
                "startdate", date(2021, 1, 1));
        DynamicObject activeFile = TestData.load("tlmg_talentfile",
                TestData.store("tlmg_talentfile", 3001L, "person", 101L, "datastatus", "1"));
        // The invalid file has datastatus 2 and brled 2021-06-01, which limits which records it
        // shows.
        DynamicObject invalidFile = TestData.load("tlmg_talentfile",
                TestData.store("tlmg_talentfile", 3002L, "person", 101L, "datastatus", "2", "brled", date(2021, 6, 1)));

        List<Map<String, String>> all = service.getEmpPosOrgRelInfo(activeFile);

        // 601, starting 2022-03-01, comes before 602, starting 2020-01-15; dates are formatted as
        // yyyy-MM-dd.
        assertEquals(2, all.size());
        assertEquals(Map.of("empstartdate", "2022-03-01", "empenddate", "2023-04-30", "empcompany", "company name",
                "empadminorg", "adminorg name", "empposition", "position name", "empjob", "job name",
                "workplace", "workplace name", "postype", "postype name", "variationtype", "variationtype name"), all.get(0));
        assertEquals(Map.of("empstartdate", "2020-01-15", "empenddate", "", "empcompany", "", "empadminorg", "",
                "empposition", "", "empjob", "", "workplace", "", "postype", "", "variationtype", ""), all.get(1));
        // For the invalidated file only records that start before brled 2021-06-01 remain: 602
        // stays and 601 is dropped.
        List<Map<String, String>> beforeInvalidation = service.getEmpPosOrgRelInfo(invalidFile);
        assertEquals(1, beforeInvalidation.size());
        assertEquals("2020-01-15", beforeInvalidation.get(0).get("empstartdate"));
    }

    @Test
    void preWorkProjectAndTrainRecordsOfThePersonNewestFirst() {
        // The same six rows go into each of the three history entities.
        for (String entity : new String[]{"hrpi_preworkexp", "hrpi_projectexp", "hrpi_trainrecord"}) {
            TestData.store(entity, 0L, "person", 101L, "iscurrentversion", "1", "datastatus", "1", "name", "old",
                    "unitname", "old", "startdate", date(2015, 1, 1), "enddate", date(2016, 1, 1), "createtime", date(2017, 1, 1));
            // Both rows start on 2018-01-01. The one with the later end date is expected first
            // although it was created earlier, so createtime does not decide the order.
            TestData.store(entity, 0L, "person", 101L, "iscurrentversion", "1", "datastatus", "1", "name", "same start, later end",
                    "unitname", "same start, later end", "startdate", date(2018, 1, 1), "enddate", date(2019, 6, 1),
                    "createtime", date(2019, 1, 1));
            TestData.store(entity, 0L, "person", 101L, "iscurrentversion", "1", "datastatus", "1", "name", "same start",
                    "unitname", "same start", "startdate", date(2018, 1, 1), "enddate", date(2019, 1, 1),
                    "createtime", date(2020, 1, 1));
            // An old version, a disabled row and another person's row, none of which may appear.
            TestData.store(entity, 0L, "person", 101L, "iscurrentversion", "0", "datastatus", "1", "name", "old version",
                    "unitname", "old version", "startdate", date(2021, 1, 1));
            TestData.store(entity, 0L, "person", 101L, "iscurrentversion", "1", "datastatus", "2", "name", "disabled",
                    "unitname", "disabled", "startdate", date(2021, 1, 1));
            TestData.store(entity, 0L, "person", 102L, "iscurrentversion", "1", "datastatus", "1", "name", "other",
                    "unitname", "other", "startdate", date(2021, 1, 1));
        }
        String[] expected = {"same start, later end", "same start", "old"};

        // The pre-work list is checked by unit name, the project and training lists by name.
        assertArrayEquals(expected, names(service.getPreWorkInfo(101L), "unitname"));
        assertArrayEquals(expected, names(service.getProjectInfo(101L), "name"));
        assertArrayEquals(expected, names(service.getTrainInfo(101L), "name"));
    }

    /**
     * Reads one string property from each record, in array order, so the assertions compare order
     * as well.
     */
    private static String[] names(DynamicObject[] records, String property) {
        return Arrays.stream(records).map(record -> record.getString(property)).toArray(String[]::new);
    }
}
