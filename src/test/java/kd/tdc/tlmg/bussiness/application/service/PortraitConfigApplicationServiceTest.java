/*
 * Tests the portrait configuration service, which mirrors each stored config's rule into a
 * rule-engine policy for the config's business scene. It also covers the config, scheme, view and
 * anchor lookups around it. Every test starts from reset TestData that holds two business scenes,
 * SA and SB. The save helper builds parameters with the service's own policy number and name
 * builders, so repeated saves for one scene target the same policy. Enable, disable and delete
 * take stored config objects and act on the matching policy rules, which the tests read back
 * through the policy and rule queries.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tlmg.TestData;

class PortraitConfigApplicationServiceTest {
    private static final String CONFIG = "tlmg_portraitconfig";
    private final PortraitConfigApplicationService service = new PortraitConfigApplicationService();
    /**
     * Ids of the two scenes stored in setUp; configs reference them through their bizscene field.
     */
    private long sceneA;
    private long sceneB;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Ids 11 and 12 are passed in, and the returned ids are kept so later rows can reference
        // them.
        sceneA = TestData.store("bizscene", 11L, "number", "SA", "name", "Scene A");
        sceneB = TestData.store("bizscene", 12L, "number", "SB", "name", "Scene B");
    }

    /** Saves the rule of a config (stored or not) as the form does: policy keys derived from the scene. */
    private Map<String, Object> save(long configId, String sceneNumber, String ruleNumber, String condition) {
        Map<String, Object> params = new HashMap<>();
        // The id is passed as text and the service parses it, so a non-numeric id throws
        // NumberFormatException, as the first test checks.
        params.put("id", String.valueOf(configId));
        params.put("bizSceneNumber", sceneNumber);
        // Both policy keys come from the scene number, so every save for one scene targets the
        // same policy.
        params.put("policyNumber", service.buildPolicyNumber(sceneNumber));
        params.put("policyName", service.buildPolicyName(sceneNumber, "Scene " + sceneNumber));
        params.put("ruleNumber", ruleNumber);
        params.put("ruleName", "rule " + ruleNumber);
        // The created policy reports this value as entrybulist.entitybu.
        params.put("createOrgId", 501L);
        params.put("ruleConditionValue", condition);
        params.put("ruleResultValue", "true");
        // Saved rules start enabled.
        params.put("isRuleEnable", Boolean.TRUE);
        return service.savePortraitConfigRuleToRuleEngine(params);
    }

    /**
     * Stores a config row directly, with enable set to "1" or "0", and returns its id for saves
     * and lookups.
     */
    private long config(long scene, String ruleNumber, String condition, String enable) {
        return TestData.store(CONFIG, 0L, "bizscene", scene, "rulenumber", ruleNumber, "rulecondition", condition, "enable", enable);
    }

    /**
     * Collects the ids into a set, so the assertions do not depend on the order the service
     * returns records in.
     */
    private static Set<Long> ids(List<DynamicObject> records) {
        return records.stream().map(record -> record.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void saveCreatesThePolicyOfTheSceneThenModifiesOrAddsRules() {
        // Different scenes give different policy numbers, and the builder gives the same result
        // for the same scene.
        String policyA = service.buildPolicyNumber("SA");
        assertNotEquals(policyA, service.buildPolicyNumber("SB"));
        assertEquals(policyA, service.buildPolicyNumber("SA"));
        long first = config(sceneA, "R1", "c1", "1");

        // The first save for SA creates SA's policy, named from the scene and carrying the
        // createOrgId, with rule R1 enabled and condition c1.
        assertEquals(Boolean.TRUE, save(first, "SA", "R1", "c1").get("success"));
        DynamicObject policy = service.queryPortraitPolicy(policyA);
        assertEquals(service.buildPolicyName("SA", "Scene SA"), policy.getString("name"));
        assertEquals(501L, policy.getLong("entrybulist.entitybu"));
        DynamicObject rule = service.queryPortraitPolicyRule(policyA, "R1");
        assertEquals("c1", rule.getString("entryrulelist.filtercondition"));
        assertTrue(rule.getBoolean("entryrulelist.ruleenable"));

        // same scene again: the rule entry is modified in place, not removed and added
        save(first, "SA", "R1", "c2");
        DynamicObject modified = service.queryPortraitPolicyRule(policyA, "R1");
        assertEquals(rule.getLong("entryrulelist.id"), modified.getLong("entryrulelist.id"));
        assertEquals("c2", modified.getString("entryrulelist.filtercondition"));
        // The policy itself is not recreated either; its id is unchanged.
        assertEquals(policy.getLong("id"), service.queryPortraitPolicy(policyA).getLong("id"));

        // a config not stored yet: no removal step, its rule is added to the existing policy
        save(999L, "SA", "R2", "c3");
        // SA's policy now holds both R1 and R2.
        assertEquals(2, service.listPortraitPolicyRules(List.of(policyA), List.of("R1", "R2")).size());
        // R2 reports SA's policy id, which shows it joined the existing policy.
        assertEquals(policy.getLong("id"), service.queryPortraitPolicyRule(policyA, "R2").getLong("id"));
        // An unknown rule number, and a scene with no saved rule, both give null.
        assertNull(service.queryPortraitPolicyRule(policyA, "R9"));
        assertNull(service.queryPortraitPolicy(service.buildPolicyNumber("SB")));
        // A mutable map with a non-numeric id; the save fails while parsing it.
        Map<String, Object> unreadableId = new HashMap<>(Map.of("id", "cfg", "bizSceneNumber", "SA"));
        assertThrows(NumberFormatException.class, () -> service.savePortraitConfigRuleToRuleEngine(unreadableId));
    }

    @Test
    void saveUnderAnotherSceneRemovesTheRuleFromTheOldScenePolicy() {
        long moved = config(sceneA, "R1", "c1", "1");
        long stays = config(sceneA, "R2", "c2", "1");
        save(moved, "SA", "R1", "c1");
        save(stays, "SA", "R2", "c2");

        // Saving the same config under SB moves R1. R1 leaves SA's policy, R2 stays there
        // unchanged, and SB's policy gains R1 with the same condition.
        save(moved, "SB", "R1", "c1");

        String policyA = service.buildPolicyNumber("SA");
        assertNull(service.queryPortraitPolicyRule(policyA, "R1"));
        assertEquals("c2", service.queryPortraitPolicyRule(policyA, "R2").getString("entryrulelist.filtercondition"));
        DynamicObject rule = service.queryPortraitPolicyRule(service.buildPolicyNumber("SB"), "R1");
        assertEquals("c1", rule.getString("entryrulelist.filtercondition"));
    }

    @Test
    void enableDisableAndDeleteActOnTheStoredConfigsRules() {
        long first = config(sceneA, "R1", "c1", "1");
        long second = config(sceneA, "R2", "c2", "1");
        save(first, "SA", "R1", "c1");
        save(second, "SA", "R2", "c2");
        String policyA = service.buildPolicyNumber("SA");
        // Both configs are loaded from the store, so the service acts on their stored scene and
        // rule number.
        DynamicObject[] both = {TestData.load(CONFIG, first), TestData.load(CONFIG, second)};

        // Disabling both configs switches ruleenable off on each of their rule entries.
        service.disablePortraitConfigRule(both);
        assertFalse(service.queryPortraitPolicyRule(policyA, "R1").getBoolean("entryrulelist.ruleenable"));
        assertFalse(service.queryPortraitPolicyRule(policyA, "R2").getBoolean("entryrulelist.ruleenable"));

        // Enabling only the first config turns R1 back on and keeps its condition; R2 stays off.
        service.enablePortraitConfigRule(new DynamicObject[]{TestData.load(CONFIG, first)});
        DynamicObject enabled = service.queryPortraitPolicyRule(policyA, "R1");
        assertTrue(enabled.getBoolean("entryrulelist.ruleenable"));
        assertEquals("c1", enabled.getString("entryrulelist.filtercondition"));
        assertFalse(service.queryPortraitPolicyRule(policyA, "R2").getBoolean("entryrulelist.ruleenable"));

        // Deleting the second config reports success and removes only R2; R1 stays enabled.
        assertEquals(Boolean.TRUE, service.deletePortraitConfigRule(new DynamicObject[]{TestData.load(CONFIG, second)}).get("success"));
        assertNull(service.queryPortraitPolicyRule(policyA, "R2"));
        assertTrue(service.queryPortraitPolicyRule(policyA, "R1").getBoolean("entryrulelist.ruleenable"));

        // Null arrays and empty arrays are both accepted, and each of the three operations returns
        // an empty result.
        for (DynamicObject[] empty : new DynamicObject[][]{null, new DynamicObject[0]}) {
            assertTrue(service.disablePortraitConfigRule(empty).isEmpty());
            assertTrue(service.enablePortraitConfigRule(empty).isEmpty());
            assertTrue(service.deletePortraitConfigRule(empty).isEmpty());
        }
    }

    @Test
    void repeatedConditionsAndConfigLookups() {
        // R1 to R3 share one condition in SA, with R3 disabled. R4 has another condition, and R5
        // repeats the condition in SB.
        long current = config(sceneA, "R1", "same", "1");
        long repeat = config(sceneA, "R2", "same", "1");
        config(sceneA, "R3", "same", "0");
        long other = config(sceneA, "R4", "other", "1");
        long otherScene = config(sceneB, "R5", "same", "1");
        // Bound to scheme S1 and stored without a condition.
        TestData.store(CONFIG, 0L, "bizscene", sceneB, "rulenumber", "R6", "enable", "1", "scheme", "S1");
        DynamicObject currentConfig = TestData.load(CONFIG, current);

        // Checked against the store, only R2 repeats R1's condition. R3 is disabled, R4 differs,
        // R5 is in another scene, and R1 itself is excluded.
        assertEquals(Set.of(repeat), ids(service.validateRepeatRuleConditionConfig(currentConfig)));
        DynamicObjectCollection given = new DynamicObjectCollection();
        given.addAll(Arrays.asList(TestData.load(CONFIG, current), TestData.load(CONFIG, otherScene), TestData.load(CONFIG, other)));
        // Checked against a given collection, the other-scene config is reported, so this form
        // does not filter by scene; current is excluded and other differs.
        assertEquals(Set.of(otherScene), ids(service.validateRepeatRuleConditionConfig(currentConfig, given)));

        // The enabled SA configs are R1, R2 and R4.
        assertEquals(Set.of(current, repeat, other), ids(service.queryEnablePortraitConfig(List.of("SA"))));
        // Adding SB brings in R5 and the scheme-bound R6, five configs in all.
        assertEquals(5, service.queryEnablePortraitConfig(List.of("SA", "SB")).size());
        assertTrue(service.isExistsConfig(current));
        assertFalse(service.isExistsConfig(12345L));
        // Only R6 is bound to a listed scheme, since S2 matches nothing; the first argument names
        // the fields returned.
        DynamicObject[] bound = service.queryConfigBySchemeIds("id,rulenumber", List.of("S1", "S2"));
        assertEquals(1, bound.length);
        assertEquals("R6", bound[0].getString("rulenumber"));
    }

    @Test
    void schemesAndViewsAreDeletedThroughTheSchemeService() {
        // Used to read which views remain after each deletion.
        HRBaseServiceHelper views = new HRBaseServiceHelper("portrait_view");
        // Schemes 21 to 23 are numbered SCH21 to SCH23, and the views below reference them by id
        // text.
        for (long scheme = 21L; scheme <= 23L; scheme++) {
            TestData.store("portrait_scheme", scheme, "number", "SCH" + scheme);
        }
        long keptView = TestData.store("portrait_view", 0L, "scene", "SA", "scheme", "21");
        TestData.store("portrait_view", 0L, "scene", "SA", "scheme", "22");
        long otherSceneView = TestData.store("portrait_view", 0L, "scene", "SB", "scheme", "22");
        long lastView = TestData.store("portrait_view", 0L, "scene", "SB", "scheme", "23");

        // Only SA's view of scheme 22 is removed; SB's view of the same scheme survives because it
        // belongs to another scene.
        service.deleteOthersExceptScheme("SA", "21");
        assertEquals(Set.of(keptView, otherSceneView, lastView), ids(Arrays.asList(views.query("id", null))));

        // Deleting by number removes scheme 22 and the remaining view of that scheme, which is in
        // another scene.
        service.deleteScheme("SCH22");
        assertNull(TestData.load("portrait_scheme", 22L));
        assertEquals(Set.of(keptView, lastView), ids(Arrays.asList(views.query("id", null))));

        // Deleting the last two schemes by number clears both entities, including their views.
        service.batchDeleteScheme(List.of("SCH21", "SCH23"));
        assertEquals(0, new HRBaseServiceHelper("portrait_scheme").query("id", new QFilter[0]).length);
        assertEquals(0, views.query("id", null).length);

        Map<String, Object> customParams = Map.of("bizSceneNumber", "SA");
        // The result succeeds, and its return data map holds the caller's own customParams object.
        HRMServiceResult result = service.getOpenPortraitSettingShowParameter(customParams);
        assertTrue(result.isSuccess());
        assertSame(customParams, ((Map<?, ?>) result.getReturnData()).get("customParams"));
    }

    @Test
    void anchorsAreTheEnabledOnesOrderedByIndex() {
        // The anchors are stored out of index order, with A2 disabled.
        TestData.store("tlmg_talentfileanchor", 0L, "number", "A3", "name", "third", "anchornumber", "n3", "index", 3, "enable", "1");
        TestData.store("tlmg_talentfileanchor", 0L, "number", "A1", "name", "first", "anchornumber", "n1", "index", 1, "enable", "1");
        TestData.store("tlmg_talentfileanchor", 0L, "number", "A2", "name", "off", "anchornumber", "n2", "index", 2, "enable", "0");

        DynamicObject[] anchors = new TalentFileAnchorApplicationService().query();

        // Only enabled anchors come back, in ascending index: A1 (index 1), then A3 (index 3).
        assertEquals(List.of("A1", "A3"), Arrays.stream(anchors).map(anchor -> anchor.getString("number")).collect(Collectors.toList()));
        assertEquals("n3", anchors[1].getString("anchornumber"));
    }
}
