/*
 * Saves, enables, disables, deletes and evaluates business collaboration rules by passing them to
 * an external policy engine through ExternalApplicationService, while
 * TalentFileCoopRuleDomainService builds the request maps. Saving looks up the policy by number,
 * then either creates a policy with one rule or updates the policy and adds or modifies that rule,
 * depending on whether the rule already exists. The list actions (delete, enable, disable) first
 * turn the selected rows into policy-rule records and then send one batch modify request. Matching
 * loads the employee's related records, packs them into an engine request together with the rule's
 * policy id, and reads a boolean match flag from the first rule result.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileCoopRuleDomainService;

/**
 * @description: 业务协同规则应用Service
 **/
public class TalentFileCoopRuleApplicationService {

    private static final Log LOG = LogFactory.getLog(TalentFileCoopRuleApplicationService.class);

    /**
     * Expects saveRuleParams to carry policyNumber, ruleNumber, policyName, ruleName, createOrgId
     * (a Long), ruleConditionValue, ruleResultValue and isRuleEnable (a boolean), and optionally
     * description. The result is whatever the external add or modify call returns.
     */
    public Map<String, Object> saveCoopRuleToRuleEngine(Map<String, Object> saveRuleParams) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        // The policy number is the lookup key, so saving twice with the same number updates one
        // policy instead of creating two.
        DynamicObject coopPolicy = externalService.queryPortraitPolicy(policyNumber);
        // 1.不存在，则新增策略和规则
        if (HRObjectUtils.isEmpty(coopPolicy)) {
            return addNewPolicy(saveRuleParams);
        } else {
            // 2.存在，则修改规则
            long policyId = coopPolicy.getLong("id");
            return modifyPolicy(policyId, saveRuleParams);
        }
    }

    /**
     * Builds the policy map with its business-unit entry, attaches a single new rule under
     * entryrulelist, and submits both in one add request.
     */
    private Map<String, Object> addNewPolicy(Map<String, Object> saveRuleParams) {
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();

        Map<String, Object> policyParams = coopRuleDomainService.buildAddNewPolicyParams(saveRuleParams);
        List<Map<String, Object>> ruleParamList = coopRuleDomainService.buildAddNewRuleParams(saveRuleParams);
        policyParams.put("entryrulelist", ruleParamList);
        return externalService.addPolicy(policyParams);
    }

    /**
     * A policy can exist while the rule does not, so the rule is looked up separately by policy
     * and rule number. If it is absent, the rule is sent with the new status; otherwise it is sent
     * with its existing entry id and the modify status. Either way it goes inside the same modify
     * request.
     */
    private Map<String, Object> modifyPolicy(long policyId, Map<String, Object> saveRuleParams){
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();

        Map<String, Object> policyParams = coopRuleDomainService.buildModifyPolicyParams(policyId, saveRuleParams);
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        String ruleNumber = (String) saveRuleParams.get("ruleNumber");
        DynamicObject policyRule = queryCoopPolicyRule(policyNumber, ruleNumber);
        List<Map<String, Object>> ruleParamList;
        if (HRObjectUtils.isEmpty(policyRule)) {
            ruleParamList = coopRuleDomainService.buildAddNewRuleParams(saveRuleParams);
        } else {
            // The query returns policy rows flattened together with their rule entry, so the rule
            // id is read through the entryrulelist prefix.
            long ruleId = policyRule.getLong("entryrulelist.id");
            ruleParamList = coopRuleDomainService.buildModifyRuleParams(ruleId, saveRuleParams);
        }
        policyParams.put("entryrulelist", ruleParamList);
        return externalService.modifyPolicy(policyParams);
    }

    /**
     * Returns only the first matching row, or null when the query yields nothing; modifyPolicy
     * treats null as the rule not existing yet.
     */
    public DynamicObject queryCoopPolicyRule(String policyNumber, String ruleNumber){
        ExternalApplicationService externalService = new ExternalApplicationService();
        DynamicObjectCollection coopPolicyRules = externalService.queryPolicyRule(Collections.singletonList(policyNumber),
                Collections.singletonList(ruleNumber));
        if (CollectionUtils.isEmpty(coopPolicyRules)) {
            return null;
        }
        return coopPolicyRules.get(0);
    }

    /**
     * Returns an empty map for null or empty input without calling the engine. Otherwise it sends
     * each policy with its rule entry marked for deletion, and each policy map is also given
     * enable "0" before the batch modify.
     */
    public Map<String, Object> deleteCoopConfigRule(DynamicObject[] dataEntities) {
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();

        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection coopPolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> deleteConfigPolicyMapList = coopRuleDomainService.buildDeleteConfigPolicyParams(coopPolicyRules);
        deleteConfigPolicyMapList.forEach(map -> map.put("enable", "0"));
        return externalService.batchModifyPolicy(deleteConfigPolicyMapList);
    }

    /**
     * 根据列表数据的策略编码和规则编码查询策略规则
     * @param dataEntities
     */
    public DynamicObjectCollection listCoopRulePolicyRulesByListEntity(DynamicObject[] dataEntities){
        // Policy numbers are de-duplicated through a set because several rows can share one
        // policy, while rule numbers keep one entry per row in row order. Both lists go to a
        // single queryPolicyRule call.
        ExternalApplicationService externalService = new ExternalApplicationService();

        Set<String> policyNumberSet = Arrays
                .stream(dataEntities)
                .map(dataEntity -> dataEntity.getString("policynumber"))
                .collect(Collectors.toSet());
        List<String> ruleNumbers = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getString("rulenumber"))
                .collect(Collectors.toList());
        List<String> policyNumbers = new ArrayList<>(policyNumberSet);
        return externalService.queryPolicyRule(policyNumbers, ruleNumbers);
    }


    /**
     * 根据子事件查询协同配置
     * @param eventId
     * @return
     */
    public DynamicObject[] queryTalentFileCoopConfigByEventId(long eventId) {
        // Returns the configs for the sub-event, ordered by execution sequence and then display
        // sequence.
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        return coopRuleDomainService.queryTalentFileCoopConfigByEventId(eventId);
    }

    /**
     * Joins the creator id and the sub-event number with an underscore, e.g. 1001 and "E01" give
     * "1001_E01".
     */
    public String getPolicyNumber(long createId, String subEventNumber) {
        return createId + "_" + subEventNumber;
    }

    /**
     * Delegates to the domain lookup, which filters on current version, enable flag, status,
     * creating org and the sub-event's msgSubNo.
     */
    public DynamicObject queryCoopRule(Long buId, String msgSubNo){
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        return coopRuleDomainService.queryCoopRule(buId, msgSubNo);
    }

    /**
     * Fetches the employee's entry relation, job and cadre records itself, takes the position
     * relation from the caller, and then delegates the matching.
     */
    public boolean getMatchResult(Long employeeId, DynamicObject empPosRel, DynamicObject coopRule){
        ExternalApplicationService externalService = new ExternalApplicationService();
        DynamicObject empentrel = externalService.getEmpentrel(employeeId);
        DynamicObject empJob = externalService.getEmpJob(employeeId);
        DynamicObject cadreInfo = externalService.getCadreInfo(employeeId);
        return callRuleEngineMatchCoopRuleConfig(empentrel, empPosRel, empJob, cadreInfo, coopRule);
    }

    /**
     * Returns false when no request was built or when the engine response is empty. Throws
     * KDBizException when the response code is not "200". Otherwise it flattens the rule results
     * of all policy results in order and reads match_result from the first one, returning false if
     * there are no rule results at all.
     */
    public boolean callRuleEngineMatchCoopRuleConfig(DynamicObject empentrel, DynamicObject empPosRel, DynamicObject empJob, DynamicObject cadreInfo,
                        DynamicObject coopRule) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        Map<String, Object> requestMap = constructRuleEngineParams(empentrel, empPosRel, empJob, cadreInfo, coopRule);
        if (CollectionUtils.isEmpty(requestMap)){
            return false;
        }

        Map<String, Object> responseMap = externalService.callRuleEngine(requestMap);
        if (CollectionUtils.isEmpty(responseMap)){
            return false;
        }

        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
        if (sceneResult.getResponseCode().equals("200")){
            final List<RuleResult> resultList = sceneResult.getPolicyResults().stream().map(PolicyResult::getRuleResults)
                    .flatMap(Collection::stream).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(resultList)){
                Map resultMap = resultList.get(0).getMatchResults();
                // Boolean.parseBoolean treats anything other than a case-insensitive "true",
                // including null, as no match.
                return Boolean.parseBoolean((String)resultMap.get("match_result"));
            }
        } else {
            throw new KDBizException("callRuleEngine error");
        }
        return false;
    }

    /**
     * 构建调用规则引擎参数
     * @param empentrel
     * @param empPosRel
     * @param empJob
     * @param cadreInfo
     * @param coopRule
     * @return
     */
    private Map<String, Object> constructRuleEngineParams(DynamicObject empentrel, DynamicObject empPosRel, DynamicObject empJob, DynamicObject cadreInfo,
                                                          DynamicObject coopRule){
        // The returned map always contains bizApp, sceneNumber, buNumber and inputParams, so it is
        // never empty.
        ExternalApplicationService externalService = new ExternalApplicationService();
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("bizApp", "tlmg");
        requestMap.put("sceneNumber", "tlmg_cooprule");

        String policyNumber = HRDyObjectPropUtil.getString(coopRule, "policynumber");
        DynamicObject portraitPolicy =
                externalService.queryPortraitPolicy(policyNumber);
        // When the rule's policy number matches no policy, executePolicyIds is left out entirely
        // instead of being sent as an empty list.
        if (portraitPolicy != null) {
            Long policyId = portraitPolicy.getLong("id");
            requestMap.put("executePolicyIds", Collections.singletonList(policyId));
        }

        String buNumber = HRDyObjectPropUtil.getString(coopRule, "createorg.number");
        requestMap.put("buNumber", buNumber);
        Map<String, Object> paramMap = Maps.newHashMap();
        // Each employee record is added under its entity key only when it is present, so a missing
        // record is absent from inputParams rather than mapped to null.
        if(!Objects.isNull(empentrel)) {
            paramMap.put("hrpi_empentrel", empentrel);
        }
        if (!Objects.isNull(empPosRel)) {
            paramMap.put("hrpi_empposorgrel", empPosRel);
        }
        if (!Objects.isNull(empJob)) {
            paramMap.put("hrpi_empjobrel", empJob);
        }
        if (!Objects.isNull(cadreInfo)) {
            paramMap.put("hrpi_empcadre", cadreInfo);
        }
        requestMap.put("inputParams", paramMap);
        return requestMap;
    }

    /**
     * 启用，设置生效
     */
    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] dataEntities){
        // Returns an empty map for null or empty input. Otherwise every selected rule is resent
        // with ruleenable true, grouped so that each policy appears once in the single batch
        // modify.
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();

        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection coopRulePolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> enableConfigPolicyMapList = coopRuleDomainService.buildEnableConfigPolicyParams(coopRulePolicyRules);
        return externalService.batchModifyPolicy(enableConfigPolicyMapList);
    }

    /**
     * 禁用，设置失效
     */
    public Map<String, Object> disableCoopRuleConfigRule(DynamicObject[] dataEntities) {
        // Mirrors the enable path with ruleenable false: empty input returns an empty map, and
        // otherwise there is one batch modify with one entry per policy.
        TalentFileCoopRuleDomainService coopRuleDomainService = new TalentFileCoopRuleDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();

        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection coopRulePolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> disableConfigPolicyList = coopRuleDomainService.buildDisableConfigPolicyParams(coopRulePolicyRules);
        return externalService.batchModifyPolicy(disableConfigPolicyList);
    }
}
