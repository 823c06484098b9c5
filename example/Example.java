// The start: does the host's part once, on records it stores itself, and prints what each call answers.
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;
import kd.tdc.tlmg.bussiness.application.external.MsgSubApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;
import kd.tdc.tlmg.bussiness.domain.roster.service.TalentManageDomainService;

public class Example {
    public static void main(String[] args) throws Exception {
        // Code that reads the current user through RequestContext.get(), such as
        // ExternalApplicationService.getAdminOrgSetByPermItem, sees user 1.
        RequestContext.getOrCreate().setCurrUserId(1L);
        // an employee in admin org 401, which belongs to the talent-development BU 501
        store("hrpi_person", 101L, "name", "张三", "number", "P001");
        store("hrpi_employee", 201L, "person", 101L);
        store("org", 501L, "number", "BU01");
        // The "tdc" business type is the value getHrBuByBusinessType filters on, so admin org 401
        // resolves to BU 501. Id 0 asks for a newly assigned id.
        store("orgbu", 0L, "adminorg", 401L, "hrbu", 501L, "businesstype", "tdc");
        // Primary, current and active, this is the position relation that the message's depemp 301
        // leads to.
        store("hrpi_empposorgrel", 601L, "employee", 201L, "person", 101L, "depemp", 301L, "adminorg", 401L,
                "isprimary", "1", "businessstatus", "1", "iscurrentversion", "1", "datastatus", "1", "startdate", new Date());
        // Read by queries that keep only rows with iscurrentversion "1", such as listEmpEntRel and
        // getEmpentrel.
        store("hrpi_empentrel", 0L, "employee", 201L, "laborreltype", 701L, "laborrelstatus", 702L, "iscurrentversion", "1");
        store("hrpi_empjobrel", 0L, "employee", 201L, "joblevel", 711L, "jobgrade", 712L, "job", 713L,
                "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1");
        // Marks status 702 as in service, so queryLaborRelStatus returns it.
        store("laborrelstatus", 702L, "inservice", "1");

        // a collaboration rule of BU 501 for the hire sub-event
        TalentFileCoopRuleApplicationService coopRuleService = new TalentFileCoopRuleApplicationService();
        // The same number goes into the engine rule and into the tlmg_cooprule row below, so both
        // name one policy.
        String policyNumber = coopRuleService.getPolicyNumber(501L, "MSG_HIRE");
        Map<String, Object> rule = new HashMap<>();
        rule.put("policyNumber", policyNumber);
        rule.put("policyName", "入职建档");
        rule.put("ruleNumber", "R001");
        rule.put("ruleName", "全部员工");
        rule.put("createOrgId", 501L);
        rule.put("ruleConditionValue", "{}");
        // The test shows that a "false" result makes the hire message answer with its out-of-scope
        // text and create no file.
        rule.put("ruleResultValue", "true");
        rule.put("isRuleEnable", Boolean.TRUE);
        System.out.println("save collaboration rule: " + coopRuleService.saveCoopRuleToRuleEngine(rule));
        store("subevent", 801L, "msgsubno", "MSG_HIRE");
        // The rule row is found through subevent 801, whose msgsubno must equal the message's
        // msgsubno. The test shows that changing it leaves no rule found.
        store("tlmg_cooprule", 0L, "iscurrentversion", "1", "enable", "1", "status", "C", "createorg", 501L,
                "subevent", 801L, "policynumber", policyNumber);
        DynamicObject coopRule = coopRuleService.queryCoopRule(501L, "MSG_HIRE");
        // Loads relation 601 as a full object for getMatchResult.
        DynamicObject empPosOrgRel = new HRBaseServiceHelper("hrpi_empposorgrel").loadSingle(601L);
        System.out.println("rule matches employee 201: " + coopRuleService.getMatchResult(201L, empPosOrgRel, coopRule));

        // the hire message of change record 901
        store("hrpi_chgrecordentry", 0L, "record", 901L, "entity", "hrpi_person", "idafter", 101L);
        store("hrpi_chgrecordentry", 0L, "record", 901L, "entity", "hrpi_employee", "idafter", 201L);
        // chgmode "0" on the depemp entry is what the test's hire and transfer cases use for the
        // position being added.
        store("hrpi_chgrecordentry", 0L, "record", 901L, "entity", "hrpi_depemp", "idafter", 301L, "chgmode", "0");
        Map<String, Object> message = new HashMap<>();
        message.put("recordId", 901L);
        // The test shows the category number is accepted as a String as well.
        message.put("chgcategoryId", ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber());
        message.put("msgsubno", "MSG_HIRE");
        System.out.println("hire message: " + new MsgSubApplicationService().changeInPerService(message));

        System.out.println("bulk generation: " + new TalentFileApplicationService().batchGeneTalentFile(Set.of(201L)));

        // the roster reads the hr tables
        try (Connection connection = DriverManager.getConnection(DB.HR_URL); Statement statement = connection.createStatement()) {
            // Try-with-resources closes the statement and then the connection, even when execute
            // throws.
            statement.execute("insert into t_hrpi_employee values (201, 101, '1', '1', '1', '2', 701, 702)");
        }
        // Passes an empty filter map and false, then prints the employee and person of each row
        // returned.
        for (Row row : new TalentManageDomainService().queryEmployeeByFilter(new HashMap<>(), false)) {
            System.out.println("roster: employee " + row.getLong("employee") + ", person " + row.getLong("person"));
        }
    }

    /**
     * Same as TestData.store without the returned id. Pairs must alternate a String name and a
     * value; an odd-length array throws ArrayIndexOutOfBoundsException at the last value.
     */
    private static void store(String entityName, long id, Object... nameValues) {
        HRBaseServiceHelper repository = new HRBaseServiceHelper(entityName);
        DynamicObject record = repository.generateEmptyDynamicObject();
        // The id is set before the pairs, so a pair named "id" would replace it.
        record.set("id", id);
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        repository.saveOne(record);
    }
}
