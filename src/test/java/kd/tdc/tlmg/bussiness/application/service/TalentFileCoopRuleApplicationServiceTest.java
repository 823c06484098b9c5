/*
 * Exercises the cooperation-rule service against the in-memory TestData store. Rules are saved
 * into the rule engine through a parameter map, then read back, enabled, disabled, deleted,
 * matched and queried. Each test starts from a reset store that holds two BU org rows. The save
 * helper fills every parameter for one fixed policy, so only the rule number, BU, result and
 * enable flag vary. Later assertions read what earlier calls in the same test wrote, so the order
 * of calls inside each test matters.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.TestData;

class TalentFileCoopRuleApplicationServiceTest {
    /**
     * Every rule saved or stored here uses this policy number, so repeated saves land in the same
     * engine policy; only the last getMatchResult case uses a different number.
     */
    private static final String POLICY = "501_MSG_HIRE";

    private final TalentFileCoopRuleApplicationService service = new TalentFileCoopRuleApplicationService();

    @BeforeEach
    void setUp() {
        // Resetting first keeps rows from other tests out of policy counts and query results; the
        // org rows give BU 501 the number that queryCoopRule later returns as createorg.number
        // "BU01".
        TestData.reset();
        TestData.store("org", 501L, "number", "BU01");
        TestData.store("org", 502L, "number", "BU02");
    }

    /**
     * Builds the full parameter map the save service takes and returns its result map, whose
     * "success" key the first test checks. The condition value is an empty JSON object, so in
     * these tests the outcome that getMatchResult reports follows ruleResultValue and the enable
     * flag.
     */
    private Map<String, Object> save(String ruleNumber, long createOrgId, String result, boolean enable) {
        Map<String, Object> params = new HashMap<>();
        params.put("policyNumber", POLICY);
        params.put("policyName", "入职建档");
        params.put("description", "入职自动建档");
        params.put("ruleNumber", ruleNumber);
        params.put("ruleName", "规则" + ruleNumber);
        params.put("createOrgId", createOrgId);
        params.put("ruleConditionValue", "{}");
        params.put("ruleResultValue", result);
        params.put("isRuleEnable", enable);
        return service.saveCoopRuleToRuleEngine(params);
    }

    /**
     * Counts every ruleengine_policy row through an empty filter array; repeated saves must leave
     * this at one.
     */
    private int policyCount() {
        return new HRBaseServiceHelper("ruleengine_policy").query(null, new QFilter[0]).length;
    }

    /** A stored tlmg_cooprule record of BU 501 for the sub-event, as the host hands it to list actions. */
    private DynamicObject storedCoopRule(String ruleNumber) {
        // Stores with id 0L and loads back by the id that store returns; the field values match
        // what queryCoopRule looks for (current version, enabled, status C, BU 501, subevent 801).
        long id = TestData.store("tlmg_cooprule", 0L, "iscurrentversion", "1", "enable", "1", "status", "C",
                "createorg", 501L, "subevent", 801L, "policynumber", POLICY, "rulenumber", ruleNumber);
        return TestData.load("tlmg_cooprule", id);
    }

    @Test
    void saveCoopRuleToRuleEngineAddsThenModifiesPolicyAndRules() {
        // The first save adds the policy; its BU entry, rule entry and the policy row, loaded by
        // the returned id, are then checked.
        assertEquals(Boolean.TRUE, save("R001", 501L, "true", true).get("success"));
        DynamicObject added = service.queryCoopPolicyRule(POLICY, "R001");
        assertEquals(501L, added.getLong("entrybulist.entitybu"));
        assertEquals("true", added.getString("entryrulelist.filterresult"));
        assertEquals("规则R001", added.getString("entryrulelist.rulename"));
        assertEquals("250E313JJAPH", TestData.load("ruleengine_policy", added.getLong("id")).getString("bizappid"));

        // same numbers: the rule is modified in place, no second policy; a changed BU moves the BU entry
        save("R001", 502L, "false", true);
        DynamicObject modified = service.queryCoopPolicyRule(POLICY, "R001");
        assertEquals(1, policyCount());
        // Equal policy, rule entry and BU entry ids show that the second save of R001 updated the
        // existing entry rows instead of replacing them.
        assertEquals(added.getLong("id"), modified.getLong("id"));
        assertEquals(added.getLong("entryrulelist.id"), modified.getLong("entryrulelist.id"));
        assertEquals("false", modified.getString("entryrulelist.filterresult"));
        assertEquals(502L, modified.getLong("entrybulist.entitybu"));
        assertEquals(added.getLong("entrybulist.id"), modified.getLong("entrybulist.id"));

        // a new rule number in the same policy adds a rule beside the first
        save("R002", 502L, "true", true);
        DynamicObject second = service.queryCoopPolicyRule(POLICY, "R002");
        assertEquals(1, policyCount());
        assertEquals(added.getLong("id"), second.getLong("id"));
        assertNotNull(service.queryCoopPolicyRule(POLICY, "R001"));
        // R003 was never saved, so the lookup returns null rather than another rule of the same
        // policy.
        assertNull(service.queryCoopPolicyRule(POLICY, "R003"));
    }

    @Test
    void listActionsDeleteEnableAndDisableStoredRules() {
        // Two engine rules share one policy; the stored records carry the policy and rule numbers
        // that the list actions use to find them.
        save("R001", 501L, "true", true);
        save("R002", 501L, "true", true);
        DynamicObject first = storedCoopRule("R001");
        DynamicObject second = storedCoopRule("R002");

        service.disableCoopRuleConfigRule(new DynamicObject[]{first, second});
        assertFalse(service.queryCoopPolicyRule(POLICY, "R001").getBoolean("entryrulelist.ruleenable"));
        assertFalse(service.queryCoopPolicyRule(POLICY, "R002").getBoolean("entryrulelist.ruleenable"));
        // Disabling changes only the enable flag; the filter result saved as "true" is kept.
        assertEquals("true", service.queryCoopPolicyRule(POLICY, "R001").getString("entryrulelist.filterresult"));

        service.enablePortraitConfigRule(new DynamicObject[]{first});
        assertTrue(service.queryCoopPolicyRule(POLICY, "R001").getBoolean("entryrulelist.ruleenable"));
        // Enabling acts only on the records passed in, so R002 stays disabled.
        assertFalse(service.queryCoopPolicyRule(POLICY, "R002").getBoolean("entryrulelist.ruleenable"));

        service.deleteCoopConfigRule(new DynamicObject[]{second});
        // Deleting R002 removes just that rule; R001 and the single policy row remain.
        assertNull(service.queryCoopPolicyRule(POLICY, "R002"));
        DynamicObject kept = service.queryCoopPolicyRule(POLICY, "R001");
        assertEquals(1, policyCount());
        // the policy keeps its description through enable, disable and delete
        assertEquals("入职自动建档", TestData.load("ruleengine_policy", kept.getLong("id")).getString("description"));
    }

    @Test
    void listActionsOnEmptySelectionCallNothing() {
        // The rule is saved enabled, so the final check shows that none of the empty calls
        // disabled it.
        save("R001", 501L, "true", true);
        DynamicObject[] none = new DynamicObject[0];
        // Each action returns an empty collection for an empty array, and enable does the same for
        // null.
        assertTrue(service.deleteCoopConfigRule(none).isEmpty());
        assertTrue(service.enablePortraitConfigRule(null).isEmpty());
        assertTrue(service.disableCoopRuleConfigRule(none).isEmpty());
        assertTrue(service.queryCoopPolicyRule(POLICY, "R001").getBoolean("entryrulelist.ruleenable"));
    }

    @Test
    void queryCoopRuleFindsOnlyTheCurrentEnabledAuditedRuleOfBuAndSubEvent() {
        // queryCoopRule takes a msgsubno rather than a subevent id, so these rows link the two.
        TestData.store("subevent", 801L, "msgsubno", "MSG_HIRE");
        TestData.store("subevent", 802L, "msgsubno", "MSG_LEAVE");
        // Each row differs from a matching record in exactly one field: not the current version,
        // disabled, status B, BU 502 or subevent 802.
        Object[][] others = {{"0", "1", "C", 501L, 801L}, {"1", "0", "C", 501L, 801L}, {"1", "1", "B", 501L, 801L},
            {"1", "1", "C", 502L, 801L}, {"1", "1", "C", 501L, 802L}};
        for (Object[] other : others) {
            TestData.store("tlmg_cooprule", 0L, "iscurrentversion", other[0], "enable", other[1], "status", other[2],
                    "createorg", other[3], "subevent", other[4], "policynumber", POLICY);
        }
        // With only the near misses stored, nothing matches.
        assertNull(service.queryCoopRule(501L, "MSG_HIRE"));
        long id = TestData.store("tlmg_cooprule", 0L, "iscurrentversion", "1", "enable", "1", "status", "C",
                "createorg", 501L, "subevent", 801L, "policynumber", POLICY);
        DynamicObject found = service.queryCoopRule(501L, "MSG_HIRE");
        assertEquals(id, found.getLong("id"));
        assertEquals("BU01", found.getString("createorg.number"));
        // MSG_OTHER has no subevent row, so the query finds nothing even though a matching rule is
        // stored.
        assertNull(service.queryCoopRule(501L, "MSG_OTHER"));
    }

    @Test
    void getMatchResultAnswersFromTheStoredRule() {
        // Sets up employee 201 with a current labour relation and a current position record, which
        // is passed as exp.
        TestData.store("hrpi_employee", 201L, "person", 101L);
        TestData.store("hrpi_empentrel", 0L, "employee", 201L, "laborreltype", 701L, "iscurrentversion", "1");
        long expId = TestData.store("hrpi_empposorgrel", 601L, "employee", 201L, "adminorg", 401L, "iscurrentversion", "1");
        DynamicObject exp = TestData.load("hrpi_empposorgrel", expId);
        TestData.store("subevent", 801L, "msgsubno", "MSG_HIRE");
        DynamicObject coopRule = storedCoopRule("R001");

        // The same stored record is judged after three saves of R001: result true and enabled
        // gives true, result false gives false, and a disabled rule gives false despite result
        // true.
        save("R001", 501L, "true", true);
        assertTrue(service.getMatchResult(201L, exp, coopRule));
        save("R001", 501L, "false", true);
        assertFalse(service.getMatchResult(201L, exp, coopRule));
        save("R001", 501L, "true", false);
        assertFalse(service.getMatchResult(201L, exp, coopRule));

        // a rule whose policy the engine does not know executes no policy
        long lostId = TestData.store("tlmg_cooprule", 0L, "createorg", 501L, "policynumber", "501_MSG_NONE");
        assertFalse(service.getMatchResult(201L, exp, TestData.load("tlmg_cooprule", lostId)));
    }

    @Test
    void queryTalentFileCoopConfigByEventIdOrdersBySequence() {
        TestData.store("coopactivity", 901L, "number", "A1");
        // The configs of subevent 801 are stored out of order. 902 and 901 share executeseq 1, and
        // displayseq 1 puts 901 first; 903 has executeseq 2 and comes last.
        TestData.store("tlmg_coopconfig", 0L, "subevent", 801L, "coopactivity", 903L, "executeseq", 2, "displayseq", 1);
        TestData.store("tlmg_coopconfig", 0L, "subevent", 801L, "coopactivity", 902L, "executeseq", 1, "displayseq", 2, "ismust", true);
        TestData.store("tlmg_coopconfig", 0L, "subevent", 801L, "coopactivity", 901L, "executeseq", 1, "displayseq", 1);
        // This config belongs to subevent 802 and must not appear in the result for 801.
        TestData.store("tlmg_coopconfig", 0L, "subevent", 802L, "coopactivity", 904L, "executeseq", 0, "displayseq", 0);

        DynamicObject[] configs = service.queryTalentFileCoopConfigByEventId(801L);
        assertEquals(Arrays.asList(901L, 902L, 903L),
                Arrays.stream(configs).map(config -> config.getLong("coopactivity.id")).toList());
        // After sorting, index 1 is activity 902, the only config stored with ismust true.
        assertTrue(configs[1].getBoolean("ismust"));
        // An unknown subevent gives an empty array, not null.
        assertEquals(0, service.queryTalentFileCoopConfigByEventId(803L).length);
    }
}
