/*
 * Runs MsgSubApplicationService.changeInPerService end to end against the in-memory data store.
 * setUp builds employee 201 with one primary position, BU 501 and a collaboration rule that
 * matches. Each test stores change-record entries, sends a message through send, and checks the
 * answer's data text and success flag, then the stored files, relation rows and register rows.
 * Bulk generation through TalentFileApplicationService creates the files that the update and
 * invalidation paths need. Steps inside one test depend on the rows earlier steps left behind, so
 * their order matters.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;
import kd.tdc.tlmg.TestData;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;

class MsgSubApplicationServiceTest {
    /**
     * Expected answers reused by several assertions, including the two halves of the transfer
     * answer.
     */
    private static final String LICENCE_CREATE = "因人才发展许可异常，人才档案自动创建失败。";
    private static final String NO_ACTIVE_FILE = "因员工当前无生效中的人才档案，无需失效人才档案。";

    private final MsgSubApplicationService service = new MsgSubApplicationService();

    /** Employee 201 (person 101) in admin org 401 of BU 501, main position depemp 301 (exp 601); rule of BU 501 for "MSG" matches. */
    @BeforeEach
    void setUp() {
        // Clearing the store before every test keeps the tests independent of run order.
        TestData.reset();
        TestData.store("hrpi_person", 101L, "name", "张三", "number", "P001");
        TestData.store("hrpi_employee", 201L, "person", 101L);
        TestData.store("org", 501L, "number", "BU01");
        TestData.store("orgbu", 0L, "adminorg", 401L, "hrbu", 501L, "businesstype", "tdc");
        // Relation 601 is the primary, active position of depemp 301 in admin org 401.
        storeExp(601L, 301L, 401L, "1", "1");
        TestData.store("hrpi_empentrel", 0L, "employee", 201L, "laborreltype", 701L, "laborrelstatus", 702L, "iscurrentversion", "1");
        TestData.store("hrpi_empjobrel", 0L, "employee", 201L, "joblevel", 711L, "jobgrade", 712L, "job", 713L,
                "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1");
        TestData.store("laborrelstatus", 702L, "inservice", "1");
        TestData.store("subevent", 801L, "msgsubno", "MSG");
        // The engine rule is saved under "501_MSG", the same policy number the tlmg_cooprule row
        // below carries.
        saveRule("true");
        TestData.store("tlmg_cooprule", 0L, "iscurrentversion", "1", "enable", "1", "status", "C", "createorg", 501L,
                "subevent", 801L, "policynumber", "501_MSG");
    }

    /**
     * startdate grows with the id, for example 601 gives 601000 ms and 602 gives 602000 ms, so a
     * higher id means a later start. Storing an id again saves over its row, which the part-time
     * test uses to end position 602.
     */
    private static void storeExp(long id, long depEmpId, long adminOrgId, String isPrimary, String businessStatus) {
        TestData.store("hrpi_empposorgrel", id, "employee", 201L, "person", 101L, "depemp", depEmpId, "adminorg", adminOrgId,
                "isprimary", isPrimary, "businessstatus", businessStatus, "iscurrentversion", "1", "datastatus", "1",
                "startdate", new Date(id * 1000L));
    }

    private static void saveRule(String result) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("policyNumber", "501_MSG");
        rule.put("policyName", "档案协作");
        rule.put("ruleNumber", "R001");
        rule.put("ruleName", "全部员工");
        rule.put("createOrgId", 501L);
        rule.put("ruleConditionValue", "{}");
        rule.put("ruleResultValue", result);
        rule.put("isRuleEnable", Boolean.TRUE);
        new TalentFileCoopRuleApplicationService().saveCoopRuleToRuleEngine(rule);
    }

    /** Stores change record recordId with the employee and the given depemp rows (depemp id, chgmode). */
    private static void storeChange(long recordId, Object... depEmps) {
        TestData.store("hrpi_chgrecordentry", 0L, "record", recordId, "entity", "hrpi_person", "idafter", 101L);
        TestData.store("hrpi_chgrecordentry", 0L, "record", recordId, "entity", "hrpi_employee", "idafter", 201L);
        // depEmps alternates a depemp id and its chgmode; an odd count throws at the missing mode.
        for (int i = 0; i < depEmps.length; i += 2) {
            TestData.store("hrpi_chgrecordentry", 0L, "record", recordId, "entity", "hrpi_depemp",
                    "idafter", depEmps[i], "chgmode", depEmps[i + 1]);
        }
    }

    /**
     * changeType goes into the message untouched, so tests can send an unknown number or null.
     */
    private ApiResult send(long recordId, Object changeType) {
        Map<String, Object> message = new HashMap<>();
        message.put("recordId", recordId);
        message.put("chgcategoryId", changeType);
        message.put("msgsubno", "MSG");
        return service.changeInPerService(message);
    }

    private static void assertResult(boolean success, String text, ApiResult result) {
        // The data is compared as String.valueOf, so null data would read "null". The whole result
        // is printed when an assertion fails.
        assertEquals(text, String.valueOf(result.getData()), result.toString());
        assertEquals(success, result.getSuccess(), result.toString());
    }

    private static DynamicObject[] files(String dataStatus) {
        // Only current-version rows of employee 201 in the given data status count as files.
        return new HRBaseServiceHelper("tlmg_talentfile").query(null, new QFilter[]{new QFilter("employee", "=", 201L),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", dataStatus)});
    }

    @Test
    void hireWithoutFileGoesToCreationAndEndsAtLicenceRefusal() {
        storeChange(901L, 301L, "0");
        Map<String, Object> message = new HashMap<>();
        message.put("recordId", 901L);
        // The category is sent as a String here to show the service accepts that form too.
        message.put("chgcategoryId", String.valueOf(ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        message.put("msgsubno", "MSG");
        assertResult(false, LICENCE_CREATE, service.changeInPerService(message));
        // The service writes the ids it derived back into the caller's map: depemp 301 from the
        // depemp entry, employee 201 and person 101.
        assertEquals(301L, message.get("newDepEmpId"));
        assertEquals(201L, message.get("oldEmployeeId"));
        assertEquals(101L, message.get("newPersonId"));
        assertEquals(0, files("1").length);

        // with a file in the BU the same message goes to the update, which the licence server refuses too
        new TalentFileApplicationService().batchGeneTalentFile(Set.of(201L));
        // Counting every row before and after shows that the refused update wrote nothing.
        int rows = new HRBaseServiceHelper("tlmg_talentfile").query(null, new QFilter[0]).length;
        assertResult(false, "因人才发展许可异常，人才档案自动更新失败。", send(901L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        assertEquals(rows, new HRBaseServiceHelper("tlmg_talentfile").query(null, new QFilter[0]).length);
    }

    @Test
    void transferReportsBothHalves() {
        // Relation 602 is a second, non-primary active position, on depemp 302.
        storeExp(602L, 302L, 401L, "0", "1");
        // Record 902 adds depemp 302 (chgmode "0") and ends 301 (chgmode "2"). The answer joins
        // the after-half and before-half texts with a space and fails when either half fails.
        storeChange(902L, 302L, "0", 301L, "2");
        ApiResult result = send(902L, ChangeTypeEnum.INTRA_COMPANY_TRANSFER.getNumber());
        assertResult(false, "调动后：" + LICENCE_CREATE + " 调动前：" + NO_ACTIVE_FILE, result);
        assertEquals(0, files("1").length);
    }

    @Test
    void partTimeEndOfBulkGeneratedFileGoesToInvalidation() {
        storeExp(602L, 302L, 401L, "0", "1");
        // Generated with two active positions, so the file gets two active relation rows.
        new TalentFileApplicationService().batchGeneTalentFile(Set.of(201L));
        DynamicObject file = files("1")[0];
        // Re-storing 602 with business status "2" ends that part-time position before the message
        // arrives.
        storeExp(602L, 302L, 401L, "0", "2");
        storeChange(903L, 302L, "2");
        // the file keeps the main position, so it would be recomputed: the licence server refuses that
        assertResult(false, "因人才发展许可异常，人才档案自动失效失败。", send(903L, ChangeTypeEnum.PART_TIME_TERMINATION.getNumber()));
        assertEquals("1", TestData.load("tlmg_talentfile", file.getLong("id")).getString("datastatus"));
        // Both relation rows stay active because the invalidation was refused.
        assertEquals(2, new HRBaseServiceHelper("tlmg_talentfile_rel").query(null, new QFilter[]{
            new QFilter("boid", "=", file.getLong("boid")), new QFilter("status", "=", "1")}).length);
    }

    @Test
    void turnoverTerminatesTheFile() {
        saveRule("false"); // turnover does not depend on the rule's result
        storeChange(904L, 301L, "2");
        // With no file yet, turnover succeeds and answers with the no-active-file text.
        assertResult(true, NO_ACTIVE_FILE, send(904L, ChangeTypeEnum.TURNOVER.getNumber()));

        new TalentFileApplicationService().batchGeneTalentFile(Set.of(201L));
        long fileId = files("1")[0].getLong("id");
        // An open underway business for employee 201 blocks the turnover, and the answer lists the
        // paths numbered from 1.
        TestData.store("tlmg_underwaybusiness", 0L, "employee", 201L, "path", "盘点", "status", "1");
        ApiResult held = send(904L, ChangeTypeEnum.TURNOVER.getNumber());
        assertResult(false, "因员工有在途的人才管理业务，人才档案自动失效失败。在途业务详见如下路径：1、盘点 ", held);
        assertEquals("1", TestData.load("tlmg_talentfile", fileId).getString("datastatus"));

        // Clearing the underway rows and adding a register row lets the third send go through.
        new HRBaseServiceHelper("tlmg_underwaybusiness").deleteByFilter(new QFilter[]{new QFilter("employee", "=", 201L)});
        long listId = TestData.store("tlmg_talentmanagelist", 0L, "employee", 201L, "status", "1");
        assertResult(true, "处理成功。", send(904L, ChangeTypeEnum.TURNOVER.getNumber()));
        // The file's data status becomes "2", no active current file remains, and the register row
        // is set to "2".
        assertEquals("2", TestData.load("tlmg_talentfile", fileId).getString("datastatus"));
        assertEquals(0, files("1").length);
        assertEquals("2", TestData.load("tlmg_talentmanagelist", listId).getString("status"));
    }

    @Test
    void failuresAnswerWithTheirTexts() {
        storeChange(905L, 301L, "0");
        // An unknown category 9999, a null category and a missing record 999 each fail with their
        // own text.
        assertResult(false, "不是待处理的变动类型。", send(905L, 9999L));
        assertResult(false, "变动类型ID为空。", send(905L, null));
        assertResult(false, "查询人事事务变动记录信息失败。", send(999L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        // REGULARIZATION gives the same not-to-be-handled text as 9999 but with success true.
        assertResult(true, "不是待处理的变动类型。", send(905L, ChangeTypeEnum.REGULARIZATION.getNumber()));

        // Holding the batch-new-file lock makes the service see a concurrent operation. The
        // finally block unlocks it so later steps are not blocked.
        DLock batchLock = DLock.create("cache_tlmg_batchopguide_batchnewfile_lock");
        assertTrue(batchLock.tryLock(1000L));
        try {
            assertResult(false, "当前存在多人操作。为避免数据冲突，请稍后重试。", send(905L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        } finally {
            batchLock.unlock();
        }

        // Depemp 399 has no position relation, so the position lookup fails.
        storeChange(906L, 399L, "0");
        assertResult(false, "任职经历异常。", send(906L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));

        // Admin org 402 has no orgbu row, so its position lies outside any talent-development BU.
        storeExp(603L, 303L, 402L, "0", "1");
        storeChange(907L, 303L, "0");
        assertResult(false, "非人才发展BU不处理。", send(907L, ChangeTypeEnum.PART_TIME_JOB.getNumber()));

        // Renaming the subevent's msgsubno leaves no rule for "MSG". The next store restores it
        // for the remaining steps.
        TestData.store("subevent", 801L, "msgsubno", "MSG_OTHER");
        assertResult(false, "未查到对应人才管理组织的档案协作规则。", send(905L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        TestData.store("subevent", 801L, "msgsubno", "MSG");

        // A rule result of "false" puts the hire out of scope, so no file is created.
        saveRule("false");
        assertResult(false, "不满足人才档案范围设置，无需处理人才档案。", send(905L, ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()));
        assertEquals(0, files("1").length);
    }
}
