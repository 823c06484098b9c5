/*
 * Exercises the external application service's read queries against entity rows held by TestData,
 * which is reset before every test. Each test stores rows for a target employee and a second
 * employee. It then checks that a query returns only the target's rows, filtered by the given date
 * range or end date and in the expected order. The date helpers parse ISO text at the system
 * default zone, so stored dates and query bounds use the same zone. Results are reduced to one
 * field per row, so order can be asserted directly.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tlmg.TestData;

class TDCApplicationServiceTest {
    /**
     * Two employee ids, so every query can be shown to leave out the other employee's rows.
     */
    private static final long EMPLOYEE = 201L;
    private static final long OTHER_EMPLOYEE = 202L;
    /**
     * JUnit 5 creates a new test instance for each test method by default, so this service is not
     * shared across tests.
     */
    private final TDCApplicationService service = new TDCApplicationService();

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from TestData's reset state.
        TestData.reset();
    }

    /**
     * Gives midnight of an ISO date in the system zone; for example, "2023-05-01" becomes
     * 2023-05-01T00:00 local time.
     */
    private static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Parses an ISO local date-time such as 2023-02-01T09:30:00 at the system zone and keeps the
     * seconds, so the formatted time can be compared exactly.
     */
    private static Date time(String text) {
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Maps each result row to one key in the service's order; a row without that key gives null
     * instead of failing.
     */
    private static List<Object> values(Collection<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Reads the number field of each record in the order the service returned them.
     */
    private static List<String> numbers(List<DynamicObject> records) {
        return records.stream().map(record -> record.getString("number")).collect(Collectors.toList());
    }

    @Test
    void nominationTenureAndApplicationsOfTheEmployee() {
        // The same three rows go into both the nomination and the tenure entity, so both queries
        // are checked against identical data.
        for (String entity : new String[]{"cadm_nominaterecord", "cadm_tenurerecord"}) {
            TestData.store(entity, 0L, "employee", EMPLOYEE, "number", "in", "date", day("2023-05-01"));
            TestData.store(entity, 0L, "employee", EMPLOYEE, "number", "late", "date", day("2024-05-01"));
            TestData.store(entity, 0L, "employee", OTHER_EMPLOYEE, "number", "other", "date", day("2023-05-01"));
        }
        TestData.store("tjga_apply", 0L, "employee", EMPLOYEE, "number", "apply");
        TestData.store("tjga_apply", 0L, "employee", OTHER_EMPLOYEE, "number", "other");

        // Only the 2023-05-01 row falls inside 2023-01-01 to 2023-12-31; the 2024 row and the
        // other employee's row are left out.
        assertEquals(List.of("in"), values(service.listNominateRecord(EMPLOYEE, day("2023-01-01"), day("2023-12-31")), "number"));
        // Null bounds apply no date filter, so both of the employee's rows come back: in, then
        // late.
        assertEquals(List.of("in", "late"), values(service.listTenureRecord(EMPLOYEE, null, null), "number"));
        // An empty second argument still returns the employee's apply row and leaves out the other
        // employee's row.
        assertEquals(List.of("apply"), values(service.queryApplyInfoByEmployeeId(EMPLOYEE, List.of()), "number"));
    }

    @Test
    void interviewsAndTheirResultedDetailsNewestFirst() {
        // The id is kept so that detail rows can point at this interview through their interview
        // field.
        long interview = TestData.store("tsirm_interview", 0L, "employee", EMPLOYEE, "interviewdate", day("2023-03-01"));
        TestData.store("tsirm_interview", 0L, "employee", EMPLOYEE, "interviewdate", day("2022-03-01"));
        TestData.store("tsirm_interview", 0L, "employee", OTHER_EMPLOYEE, "interviewdate", day("2023-03-01"));
        TestData.store("tsirm_interviewdetail", 0L, "interview", interview, "interviewtotalresult", "pass", "interviewtime", time("2023-01-01T10:00:00"));
        // This detail has an empty result string and the latest time of the results that count.
        TestData.store("tsirm_interviewdetail", 0L, "interview", interview, "interviewtotalresult", "", "interviewtime", time("2023-04-01T10:00:00"));
        TestData.store("tsirm_interviewdetail", 0L, "interview", interview, "interviewtotalresult", "fail", "interviewtime", time("2023-02-01T09:30:00"));
        // This detail has no result field at all.
        TestData.store("tsirm_interviewdetail", 0L, "interview", interview, "interviewtime", time("2023-05-01T10:00:00"));
        // This detail belongs to interview 999, so it must not appear among this interview's
        // details.
        TestData.store("tsirm_interviewdetail", 0L, "interview", 999L, "interviewtotalresult", "other", "interviewtime", time("2023-06-01T10:00:00"));

        // Only the 2023-03-01 interview of EMPLOYEE lies inside 2023; the 2022 interview and the
        // other employee's interview are filtered out.
        assertEquals(List.of(interview), values(service.listInterviewRecord(EMPLOYEE, day("2023-01-01"), day("2023-12-31")), "id"));
        List<Map<String, Object>> details = service.listInterviewDetail(interview);
        // Details with an empty or missing result are dropped, and the rest come newest first:
        // fail (2023-02-01) before pass (2023-01-01).
        assertEquals(List.of("fail", "pass"), values(details, "interviewTotalResult"));
        // The time comes back as text in the form yyyy-MM-dd HH:mm:ss, not as a Date.
        assertEquals("2023-02-01 09:30:00", details.get(0).get("interviewTime"));
        // a failing call (no id to key the reply by) gives an empty list
        assertTrue(service.listInterviewRecord(null, null, null).isEmpty());
        assertTrue(service.listInterviewDetail(null).isEmpty());
    }

    @Test
    void reviewResultsAndReservePoolEntriesBeforeTheEndDate() {
        // The 2025 review falls after the 2024-06-30 end date used below.
        TestData.store("tdcs_reviewresult", 0L, "employee", EMPLOYEE, "number", "2023", "reviewdate", day("2023-06-01"));
        TestData.store("tdcs_reviewresult", 0L, "employee", EMPLOYEE, "number", "2025", "reviewdate", day("2025-06-01"));
        TestData.store("tdcs_reviewresult", 0L, "employee", OTHER_EMPLOYEE, "number", "other", "reviewdate", day("2023-06-01"));
        // The reserve entries reference this pool row, so its name can be read through
        // talentpool.name.
        long pool = TestData.store("talentpool", 0L, "name", "Leaders");
        TestData.store("tdcs_reservetalent", 0L, "employee", EMPLOYEE, "number", "old", "talentpool", pool,
                "intopooldate", day("2022-01-01"), "outofpooldate", day("2022-06-01"));
        TestData.store("tdcs_reservetalent", 0L, "employee", EMPLOYEE, "number", "new", "talentpool", pool, "intopooldate", day("2024-01-01"));
        // This entry entered a pool in 2025, after the end date, and has no pool.
        TestData.store("tdcs_reservetalent", 0L, "employee", EMPLOYEE, "number", "later", "intopooldate", day("2025-01-01"));
        TestData.store("tdcs_reservetalent", 0L, "employee", OTHER_EMPLOYEE, "number", "other", "intopooldate", day("2022-01-01"));

        // Only the 2023 review is on or before 2024-06-30; the 2025 review and the other
        // employee's review are left out.
        assertEquals(List.of("2023"), numbers(Arrays.asList(service.listInventoryRecord(EMPLOYEE, day("2024-06-30")))));
        DynamicObject[] reserve = service.getReserveTalentRecord(EMPLOYEE, day("2024-06-30"));
        // Entries up to the end date come newest intopooldate first: new (2024), then old (2022).
        assertEquals(List.of("new", "old"), numbers(Arrays.asList(reserve)));
        // The pool name is reachable through the talentpool reference on the returned record.
        assertEquals("Leaders", reserve[0].getString("talentpool.name"));
    }

    @Test
    void performanceResultsUpToTheEndDateNewestPeriodFirst() {
        // Each entry holds a number, a start and an end; p2023 and p2023h1 share a start date and
        // differ only in their end date.
        String[][] periods = {{"p2022", "2022-01-01", "2022-12-31"}, {"p2023", "2023-01-01", "2023-12-31"},
                {"p2023h1", "2023-01-01", "2023-06-30"}, {"p2024", "2024-01-01", "2024-12-31"}};
        for (String[] period : periods) {
            TestData.store("hrpi_perfresult", 0L, "employee", EMPLOYEE, "number", period[0],
                    "periodstartdate", day(period[1]), "periodenddate", day(period[2]));
        }
        // A record with no period dates at all.
        TestData.store("hrpi_perfresult", 0L, "employee", EMPLOYEE, "number", "undated");
        TestData.store("hrpi_perfresult", 0L, "employee", OTHER_EMPLOYEE, "number", "other",
                "periodstartdate", day("2023-01-01"), "periodenddate", day("2023-12-31"));

        // ending on or after the end date is dropped, as is a period without an end
        assertEquals(List.of("p2023", "p2023h1", "p2022"), numbers(service.getPerformanceRecord(EMPLOYEE, day("2024-12-31"))));
        // With no end date, or with one past every period, nothing is dropped and the undated
        // record comes last.
        List<String> all = List.of("p2024", "p2023", "p2023h1", "p2022", "undated");
        assertEquals(all, numbers(service.getPerformanceRecord(EMPLOYEE, null)));
        assertEquals(all, numbers(service.getPerformanceRecord(EMPLOYEE, day("2999-12-31"))));
        // Every dated period ends on or after 2022-12-31 (p2022 ends on that exact day), and the
        // undated record is dropped, so nothing is left.
        assertTrue(service.getPerformanceRecord(EMPLOYEE, day("2022-12-31")).isEmpty());
        // An employee with no records gives an empty list.
        assertTrue(service.getPerformanceRecord(999L, null).isEmpty());
    }
}
