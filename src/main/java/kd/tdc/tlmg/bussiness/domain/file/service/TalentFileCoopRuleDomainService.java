/*
 * Builds the request maps the policy engine takes for adding, modifying, enabling, disabling and
 * deleting collaboration policies and their rules, and queries the local collaboration rule and
 * config entities. A policy map carries name, number, creating business unit, fixed app and scene
 * identifiers, a business-unit entry list and a rule entry list, and each entry is tagged with a
 * modify status of new, modify or delete. Rule maps come from one common builder, so the add and
 * modify versions differ only in id and status. The enable and disable paths merge flattened
 * policy-rule rows back into one map per policy.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.common.constants.portraitconfig.ConfigRuleConstants;

public class TalentFileCoopRuleDomainService {
    /**
     * Repositories bound to the tlmg_cooprule and tlmg_coopconfig entities. They are static, so
     * every instance shares them.
     */
    private static final HRBaseServiceHelper TLMG_COOP_RULE_REPOSITORY = new HRBaseServiceHelper("tlmg_cooprule");

    private static final HRBaseServiceHelper TLMG_COOP_CONFIG_REPOSITORY = new HRBaseServiceHelper("tlmg_coopconfig");

    /**
     * Unlike the add builder, this one includes a business-unit entry only when the stored
     * policy's unit differs from createOrgId. That entry reuses the stored entry id with the
     * modify status, so an unchanged unit sends no entrybulist at all. createOrgId must be present
     * as a Long, because unboxing null throws.
     */
    public Map<String, Object> buildModifyPolicyParams(Long policyId, Map<String, Object> saveRuleParams) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        long createOrgId = (Long) saveRuleParams.get("createOrgId");
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        Map<String, Object> policyMap = new HashMap<>(16);
        policyMap.put("id", policyId);
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", createOrgId);
        policyMap.put("bizappid", "250E313JJAPH");
        policyMap.put("scene", Long.valueOf("1949336783489654784"));
        // getOrDefault substitutes the single space only when the key is absent. A key mapped to
        // null, as the enable path can produce, passes null through.
        policyMap.put("description", saveRuleParams.getOrDefault("description", " "));
        DynamicObject originPolicy = externalService.queryPolicyById(policyId);
        // 校验策略是否修改
        if (!Objects.isNull(originPolicy)) {
            long entityBu = originPolicy.getLong("entrybulist.entitybu");
            if (createOrgId != entityBu) {
                List<Map<String,Object>> entryBuList = new ArrayList<>(10);
                Map<String,Object> buMap = new HashMap<>(16);
                buMap.put("id", originPolicy.get("entrybulist.id"));
                buMap.put("entitybu", createOrgId);
                buMap.put("containssub", Boolean.FALSE);
                buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
                entryBuList.add(buMap);
                policyMap.put("entrybulist", entryBuList);
            }
        }
        return policyMap;
    }

    /**
     * Wraps one common rule map, with the existing rule id and the modify status, in a new mutable
     * list so that callers can append further rule entries to it.
     */
    public List<Map<String, Object>> buildModifyRuleParams(long ruleId, Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> entryRulelist = new ArrayList<>(10);
        Map<String, Object> entryRule = buildCommonRuleParam(saveRuleParams);
        entryRule.put("id", ruleId);
        entryRule.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
        entryRulelist.add(entryRule);
        return entryRulelist;
    }

    /**
     * 构建新增策略参数
     * @param saveRuleParams
     * @return
     */
    public Map<String, Object> buildAddNewPolicyParams(Map<String, Object> saveRuleParams){
        // Always sends exactly one business-unit entry: createOrgId without sub-units, with the
        // new status and with no id, since no stored entry exists to reference.
        long createOrgId = (Long) saveRuleParams.get("createOrgId");
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        Map<String, Object> policyMap = new HashMap<>(16);
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", createOrgId);
        policyMap.put("bizappid", "250E313JJAPH");
        policyMap.put("scene", Long.valueOf("1949336783489654784"));
        policyMap.put("description", saveRuleParams.getOrDefault("description", " "));
        List<Map<String,Object>> entryBuList = new ArrayList<>(10);
        Map<String,Object> buMap = new HashMap<>(16);
        buMap.put("entitybu", createOrgId);
        buMap.put("containssub", Boolean.FALSE);
        buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        entryBuList.add(buMap);
        policyMap.put("entrybulist", entryBuList);
        return policyMap;
    }

    /**
     * Same rule content as the modify builder, but with no id and with the new status.
     */
    public List<Map<String, Object>> buildAddNewRuleParams(Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> ruleList = new ArrayList<>(10);
        Map<String, Object> ruleParam = buildCommonRuleParam(saveRuleParams);
        ruleParam.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        ruleList.add(ruleParam);
        return ruleList;
    }

    /**
     * 构建通用的规则参数
     *
     * @param saveRuleParams
     * @return
     */
    private Map<String, Object> buildCommonRuleParam(Map<String, Object> saveRuleParams) {
        // isRuleEnable is unboxed, so the key must be present with a Boolean value, while
        // ruleorder is always 1.
        String ruleNumber = (String) saveRuleParams.get("ruleNumber");
        String ruleName = (String) saveRuleParams.get("ruleName");
        String conditionValue = (String) saveRuleParams.get("ruleConditionValue");
        String resultValue = (String) saveRuleParams.get("ruleResultValue");
        boolean isRuleEnable = (boolean) saveRuleParams.get("isRuleEnable");
        Map<String, Object> ruleParam = new HashMap<>(16);
        ruleParam.put("rulenumber", ruleNumber);
        ruleParam.put("rulename", ruleName);
        ruleParam.put("ruleorder", 1);
        ruleParam.put("filtercondition", conditionValue);
        ruleParam.put("filterresult", resultValue);
        ruleParam.put("ruleenable", isRuleEnable);
        return ruleParam;
    }

    /**
     * Produces one modify request per row, each holding the policy header (with its stored
     * description, so the delete keeps it) and a single rule entry
     * marked delete, with no merging by policy. Because the row's own unit is passed as
     * createOrgId, a business-unit entry is added only if it differs from the one queryPolicyById
     * reports. The cast requires entrybulist.entitybu to be a Long.
     */
    public List<Map<String, Object>> buildDeleteConfigPolicyParams(DynamicObjectCollection coopRulePolicyRules) {
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        if (coopRulePolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }
        for (DynamicObject coopRulePolicyRule : coopRulePolicyRules) {
            long policyId = coopRulePolicyRule.getLong("id");
            String policyName = coopRulePolicyRule.getString("name");
            String policyNumber = coopRulePolicyRule.getString("number");
            long entityBu = (long) coopRulePolicyRule.get("entrybulist.entitybu");

            Map<String, Object> saveRuleParams = Maps.newHashMap();
            saveRuleParams.put("policyName", policyName);
            saveRuleParams.put("policyNumber", policyNumber);
            saveRuleParams.put("createOrgId", entityBu);
            saveRuleParams.put("description", HRDyObjectPropUtil.getString(coopRulePolicyRule, "description"));

            Map<String, Object> modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);
            // 只有一条规则，无需聚合规则合并
            List<Map<String, Object>> ruleParamList = buildDeleteRuleParams(coopRulePolicyRule);
            modifyPolicyParams.put("entryrulelist", ruleParamList);
            modifyPolicyParamList.add(modifyPolicyParams);
        }
        return modifyPolicyParamList;
    }

    /**
     * A delete entry needs only the rule id and the delete status; the rule content is not resent.
     */
    public List<Map<String, Object>> buildDeleteRuleParams(DynamicObject policyRule) {
        List<Map<String, Object>> entryRuleList = new ArrayList<>(10);
        long ruleId = policyRule.getLong("entryrulelist.id");
        Map<String, Object> deleteRuleMap = Maps.newHashMapWithExpectedSize(2);
        deleteRuleMap.put("id", ruleId);
        deleteRuleMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.DELETE.getNumber());
        entryRuleList.add(deleteRuleMap);
        return entryRuleList;
    }

    public DynamicObject[] queryTalentFileCoopConfigByEventId(long eventId) {
        // Loads only the listed fields for configs of the sub-event, sorted by executeseq and then
        // displayseq in ascending order.
        return TLMG_COOP_CONFIG_REPOSITORY.query("subevent,coopactivity,executeseq,ismust,precondition",
                new QFilter[]{new QFilter("subevent", "=", Long.valueOf(eventId))},
                "executeseq,displayseq asc");
    }

    public DynamicObject queryCoopRule(Long buId, String msgSubNo) {
        // All five filters must hold, so the lookup finds a rule only for the current version,
        // enabled, with status C, for this creating org and for a sub-event whose msgsubno equals
        // msgSubNo.
        return TLMG_COOP_RULE_REPOSITORY.loadDynamicObject(new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C"),
                new QFilter("createorg", "=", buId), new QFilter("subevent.msgsubno", "=", msgSubNo)});
    }

    public List<Map<String, Object>> buildEnableConfigPolicyParams(DynamicObjectCollection portraitPolicyRules) {
        return setEnableStatusPolicyParams(portraitPolicyRules, true);
    }

    /**
     * Rows arrive flattened, one per policy-rule pair, so a policy with two selected rules appears
     * twice. policyMap is keyed by policy id: the first row of a policy builds its header, and
     * each later row's rule map is placed before the rules already collected. For example, rows
     * (P1,R1) and (P1,R2) yield one P1 request with entries [R2, R1]. The result takes its values
     * from a HashMap, so policy order need not follow row order.
     */
    private List<Map<String, Object>> setEnableStatusPolicyParams(DynamicObjectCollection coopRulePolicyRules, boolean isEnable) {
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        if (coopRulePolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }
        Map<Long, Map<String, Object>> policyMap = Maps.newHashMap();
        for (DynamicObject coopRulePolicyRule : coopRulePolicyRules) {
            long policyId = coopRulePolicyRule.getLong("id");
            String policyName = coopRulePolicyRule.getString("name");
            String policyNumber = coopRulePolicyRule.getString("number");
            long ruleId = coopRulePolicyRule.getLong("entryrulelist.id");
            String ruleNumber = coopRulePolicyRule.getString("entryrulelist.rulenumber");
            String ruleName = coopRulePolicyRule.getString("entryrulelist.rulename");
            String conditionValue = coopRulePolicyRule.getString("entryrulelist.filtercondition");
            String resultValue = coopRulePolicyRule.getString("entryrulelist.filterresult");
            Object entityBu = coopRulePolicyRule.get("entrybulist.entitybu");
            // A business unit that is not a Long, including a missing one, falls back to 0 as
            // createOrgId.
            long entityBuId = 0;
            if (entityBu instanceof Long) {
                entityBuId = (Long) entityBu;
            }
            Map<String, Object> saveRuleParams = Maps.newHashMap();
            saveRuleParams.put("policyName", policyName);
            saveRuleParams.put("policyNumber", policyNumber);
            saveRuleParams.put("ruleNumber", ruleNumber);
            saveRuleParams.put("ruleName", ruleName);
            saveRuleParams.put("ruleConditionValue", conditionValue);
            saveRuleParams.put("ruleResultValue", resultValue);
            // Rule content is copied from the stored row, so the enable flag is the only rule
            // field this path changes.
            saveRuleParams.put("isRuleEnable", isEnable);
            saveRuleParams.put("createOrgId", entityBuId);
            saveRuleParams.put("description", HRDyObjectPropUtil.getString(coopRulePolicyRule, "description"));
            Map<String, Object> modifyPolicyParams = policyMap.get(policyId);
            // A built policy map is never empty, so this check in effect detects the first row of
            // each policy.
            if (CollectionUtils.isEmpty(modifyPolicyParams)) {
                modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);
                policyMap.put(policyId, modifyPolicyParams);
            }
            List<Map<String, Object>> ruleParamList = buildModifyRuleParams(ruleId, saveRuleParams);
            List<Map<String, Object>> existsRuleParamList = (List<Map<String, Object>>) modifyPolicyParams.get("entryrulelist");
            if (!CollectionUtils.isEmpty(existsRuleParamList)) {
                // The new rule list comes from buildModifyRuleParams and is mutable, so earlier
                // rules are appended to it and the list then replaces the policy's entry list.
                ruleParamList.addAll(existsRuleParamList);
            }
            modifyPolicyParams.put("entryrulelist", ruleParamList);
        }
        modifyPolicyParamList.addAll(policyMap.values());
        return modifyPolicyParamList;
    }

    public List<Map<String, Object>> buildDisableConfigPolicyParams(DynamicObjectCollection portraitPolicyRules) {
        // Same grouping as the enable path, with ruleenable false on every rule entry.
        return setEnableStatusPolicyParams(portraitPolicyRules, false);
    }
}
