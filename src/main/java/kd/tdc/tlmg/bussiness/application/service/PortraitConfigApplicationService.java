/*
 * Keeps portrait configuration records in step with policies and rules held by an external rule
 * service, reached through ExternalApplicationService. PortraitConfigDomainService builds the
 * policy names, numbers and request maps. Saving may first remove a rule from the old scene's
 * policy, then either creates the policy with its rule or modifies it, adding or updating the rule
 * by number. Disable, enable and delete resolve configs to their policy rules and send one batch
 * modify request built by the domain service. Each method makes fresh service instances, so no
 * state is shared and calls need no order.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.service.PortraitConfigDomainService;

public class PortraitConfigApplicationService {

    /**
     * Both the name and the number are derived from the business scene by the domain service.
     * Because of this, a config's policy can be found again from its scene number alone, as
     * listPortraitPolicyRulesByListEntity does.
     */
    public String buildPolicyName(String bizSceneNumber, String bizSceneName) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.getPolicyName(bizSceneNumber, bizSceneName);
    }

    public String buildPolicyNumber(String bizSceneNumber) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.getPolicyNumber(bizSceneNumber);
    }

    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.queryEnablePortraitConfig(bizSceneNumbers);
    }

    /**
     * Reads the number of the config's bizscene and loads the enabled configs for that one scene.
     * It then checks the current config against them and returns whatever the domain check reports
     * as repeating.
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject currentConfig) {
        DynamicObject bizScene = currentConfig.getDynamicObject("bizscene");
        String bizSceneNumber = HRDyObjectPropUtil.getString(bizScene,  "number");
        DynamicObjectCollection configCollection = queryEnablePortraitConfig(Collections.singletonList(bizSceneNumber));
        return validateRepeatRuleConditionConfig(currentConfig, configCollection);
    }

    /**
     * Overload for callers that already hold the configs to compare against, so no second query is
     * made.
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject currentConfig,
                                                                 DynamicObjectCollection configCollection) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.validateRuleConditionRepeat(currentConfig, configCollection);
    }

    /**
     * Expects saveRuleParams to carry id, bizSceneNumber, policyNumber and ruleNumber as strings.
     * The id must parse as a long, or Long.parseLong throws.
     */
    public Map<String, Object> savePortraitConfigRuleToRuleEngine(Map<String, Object> saveRuleParams) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();

        String id = (String) saveRuleParams.get("id");
        // Only id, bizscene and rulenumber are loaded because those are what
        // deletePortraitConfigRule needs to locate the old rule by scene-derived policy number and
        // rule number.
        DynamicObject dy = configDomainService.queryOneById("id,bizscene,rulenumber", Long.parseLong(id));
        if (!Objects.isNull(dy)) {
            // Example: stored scene A and requested scene B make isBizSceneChange true, so the
            // rule is deleted from A's policy before being saved under the policy named in the
            // parameters. With equal scene numbers nothing is deleted.
            boolean isBizSceneChange = !HRStringUtils.equals((String) saveRuleParams.get("bizSceneNumber"),
                dy.getString("bizscene.number"));
            if (isBizSceneChange) {
                deletePortraitConfigRule(new DynamicObject[]{dy});
            }
        }
        // A config with no stored record skips the delete check and goes straight to saving.
        return buildPolicy(saveRuleParams);
    }

    /**
     * The policy number decides the path. If no matching policy exists, the policy and its rule
     * are created together; otherwise the policy is modified by its id.
     */
    private Map<String, Object> buildPolicy(Map<String, Object> saveRuleParams) {
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        DynamicObject portraitPolicy = queryPortraitPolicy(policyNumber);
        if (HRObjectUtils.isEmpty(portraitPolicy)) {
            return addNewPolicy(saveRuleParams);
        }
        long policyId = portraitPolicy.getLong("id");
        return modifyPolicy(policyId, saveRuleParams);
    }

    private Map<String, Object> addNewPolicy(Map<String, Object> saveRuleParams) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();
        Map<String, Object> policyParams = configDomainService.buildAddNewPolicyParams(saveRuleParams);
        List<Map<String, Object>> ruleParamList = configDomainService.buildAddNewRuleParams(saveRuleParams);
        // The rule list is placed inside the policy map under entryrulelist, so one addPolicy call
        // creates both the policy and its rule.
        policyParams.put("entryrulelist", ruleParamList);
        return externalService.addPolicy(policyParams);
    }

    private Map<String, Object> modifyPolicy(long policyId, Map<String, Object> saveRuleParams) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();
        Map<String, Object> policyParams = configDomainService.buildModifyPolicyParams(policyId, saveRuleParams);

        String policyNumber = (String) saveRuleParams.get("policyNumber");
        String ruleNumber = (String) saveRuleParams.get("ruleNumber");
        // Within an existing policy the rule is looked up by policy and rule number. A missing
        // rule is added, and a found one is updated by the id of its entry row, read through
        // entryrulelist.id.
        DynamicObject policyRule = queryPortraitPolicyRule(policyNumber, ruleNumber);
        List<Map<String, Object>> ruleParamList;
        if (HRObjectUtils.isEmpty(policyRule)) {
            ruleParamList = configDomainService.buildAddNewRuleParams(saveRuleParams);
        } else {
            long ruleId = policyRule.getLong("entryrulelist.id");
            ruleParamList = configDomainService.buildModifyRuleParams(ruleId, saveRuleParams);
        }
        policyParams.put("entryrulelist", ruleParamList);
        return externalService.modifyPolicy(policyParams);
    }

    /**
     * Null or empty input returns an empty map without calling the external service. Otherwise the
     * configs' rules are fetched and turned into disable requests by the domain builder.
     */
    public Map<String, Object> disablePortraitConfigRule(DynamicObject[] dataEntities) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> disableConfigPolicyList = configDomainService.buildDisableConfigPolicyParams(portraitPolicyRules);
        return externalService.batchModifyPolicy(disableConfigPolicyList);
    }

    /**
     * Follows the same flow as disablePortraitConfigRule but builds enable requests; the batch
     * call's result is returned as given.
     */
    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] dataEntities) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> enableConfigPolicyMapList = configDomainService.buildEnableConfigPolicyParams(portraitPolicyRules);
        return externalService.batchModifyPolicy(enableConfigPolicyMapList);
    }

    /**
     * Follows the same flow again with delete requests, still sent through batchModifyPolicy.
     * savePortraitConfigRuleToRuleEngine also calls it with a single stored config when the scene
     * changes.
     */
    public Map<String, Object> deletePortraitConfigRule(DynamicObject[] dataEntities) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        ExternalApplicationService externalService = new ExternalApplicationService();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);
        List<Map<String, Object>> deleteConfigPolicyMapList = configDomainService.buildDeleteConfigPolicyParams(portraitPolicyRules);
        return externalService.batchModifyPolicy(deleteConfigPolicyMapList);
    }

    /**
     * Queries with one policy number and one rule number, and returns the first row or null when
     * none match.
     */
    public DynamicObject queryPortraitPolicyRule(String policyNumber, String ruleNumber) {
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRules(
                Collections.singletonList(policyNumber), Collections.singletonList(ruleNumber));
        if (CollectionUtils.isEmpty(portraitPolicyRules)) {
            return null;
        }
        return portraitPolicyRules.get(0);
    }

    /**
     * Policy numbers are derived from each config's scene and deduplicated through a set, since
     * configs of one scene share a policy. Rule numbers are kept one per config.
     */
    public DynamicObjectCollection listPortraitPolicyRulesByListEntity(DynamicObject[] dataEntities) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        Set<String> policyNumberSet = Arrays.stream(dataEntities)
                .map(dataEntity -> {
                    String sceneNumber = HRDyObjectPropUtil.getString(dataEntity.getDynamicObject("bizscene"), "number");
                    return configDomainService.getPolicyNumber(sceneNumber);
                })
                .collect(Collectors.toSet());
        List<String> ruleNumbers = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getString("rulenumber"))
                .collect(Collectors.toList());
        // The two lists are passed separately rather than as pairs, so the query receives every
        // policy number and every rule number at once.
        List<String> policyNumbers = new ArrayList<>(policyNumberSet);
        return listPortraitPolicyRules(policyNumbers, ruleNumbers);
    }

    public DynamicObjectCollection listPortraitPolicyRules(List<String> policyNumbers, List<String> ruleNumbers) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        return externalService.queryPolicyRule(policyNumbers, ruleNumbers);
    }

    /**
     * buildPolicy treats an empty result from this lookup as a policy that does not exist yet.
     */
    public DynamicObject queryPortraitPolicy(String policyNumber) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        return externalService.queryPortraitPolicy(policyNumber);
    }

    public boolean isExistsConfig(Long pkId) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.isExistsConfig(pkId);
    }

    /**
     * Passes the scene number and scheme id straight to the external deleteView call.
     */
    public void deleteOthersExceptScheme(String sceneNumber, String strSchemeId) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        externalService.deleteView(sceneNumber, strSchemeId);
    }

    public void deleteScheme(String schemeNumber) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        externalService.deleteScheme(schemeNumber);
    }

    public void batchDeleteScheme(List<String> schemeNumbers) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        externalService.batchDeleteScheme(schemeNumbers);
    }

    /**
     * Forwards the custom parameters and returns the external service's result unchanged.
     */
    public HRMServiceResult getOpenPortraitSettingShowParameter(Map<String, Object> customParamMap) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        return externalService.getOpenPortraitSettingShowParameter(customParamMap);
    }

    /**
     * selectFields lists the properties to load for the configs matching the scheme ids.
     */
    public DynamicObject[] queryConfigBySchemeIds(String selectFields, List<String> schemeIds) {
        PortraitConfigDomainService configDomainService = new PortraitConfigDomainService();
        return configDomainService.queryConfigBySchemeIds(selectFields, schemeIds);
    }
}
