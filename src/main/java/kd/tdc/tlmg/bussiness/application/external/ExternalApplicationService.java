/*
 * Gathers this module's calls to other services behind one class. Rule-engine policy calls go
 * through HRMServiceHelper.invokeBizService to the "hr" app's "ruleengine" IRuleEngineService, and
 * portrait-scheme calls go to "portrait" IPortraitSchemeService. Employee data, HR BU, permission
 * and grade lookups query entities directly through HRBaseServiceHelper. Each remote result is
 * cast to the type the wrapper declares, so a result of another class fails with
 * ClassCastException. The class holds no state beyond one constant, and its methods need no call
 * order.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * @description: 外部应用Service：规则引擎策略、员工主数据、画像方案、HR BU、权限及职级职等基础数据
 **/
public class ExternalApplicationService {

    /** Business type under which an admin org belongs to a talent-development HR BU. */
    private static final String TDC_BUSINESS_TYPE = "tdc";

    /**
     * Each rule-engine wrapper names the remote method and passes its own parameters on as the
     * varargs array.
     */
    public DynamicObject queryPortraitPolicy(String policyNumber) {
        return (DynamicObject) invokeRuleEngine("queryPolicy", policyNumber);
    }

    public DynamicObject queryPolicyById(Long policyId) {
        return (DynamicObject) invokeRuleEngine("queryPolicyById", policyId);
    }

    /**
     * The two lists travel as two separate remote arguments, policy numbers first.
     */
    public DynamicObjectCollection queryPolicyRule(List<String> policyNumbers, List<String> ruleNumbers) {
        return (DynamicObjectCollection) invokeRuleEngine("queryPolicyRule", policyNumbers, ruleNumbers);
    }

    public Map<String, Object> addPolicy(Map<String, Object> policy) {
        return (Map<String, Object>) invokeRuleEngine("addPolicy", policy);
    }

    public Map<String, Object> modifyPolicy(Map<String, Object> policy) {
        return (Map<String, Object>) invokeRuleEngine("modifyPolicy", policy);
    }

    public Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policies) {
        return (Map<String, Object>) invokeRuleEngine("batchModifyPolicy", policies);
    }

    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        return (Map<String, Object>) invokeRuleEngine("callRuleEngine", request);
    }

    /**
     * Adds nothing to the call. A null remote answer casts to null, so callers receive null rather
     * than an exception.
     */
    private Object invokeRuleEngine(String methodName, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "ruleengine", "IRuleEngineService", methodName, args);
    }

    /**
     * This getter and the two below share queryCurrentByEmployee, so each returns only the
     * employee's row whose iscurrentversion is "1".
     */
    public DynamicObject getEmpentrel(Long employeeId) {
        return queryCurrentByEmployee("hrpi_empentrel", employeeId);
    }

    public DynamicObject getEmpJob(Long employeeId) {
        return queryCurrentByEmployee("hrpi_empjobrel", employeeId);
    }

    public DynamicObject getCadreInfo(Long employeeId) {
        return queryCurrentByEmployee("hrpi_empcadre", employeeId);
    }

    /**
     * Both filters must hold. An employee with several current rows still yields a single object
     * from loadDynamicObject.
     */
    private DynamicObject queryCurrentByEmployee(String entityName, Long employeeId) {
        return new HRBaseServiceHelper(entityName).loadDynamicObject(new QFilter[]{
                new QFilter("employee", "=", employeeId), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * The portrait wrappers that return void drop whatever the remote method answers.
     */
    public void deleteView(String sceneNumber, String schemeId) {
        invokePortraitScheme("deleteView", sceneNumber, schemeId);
    }

    public void deleteScheme(String schemeNumber) {
        invokePortraitScheme("deleteScheme", schemeNumber);
    }

    public void batchDeleteScheme(List<String> schemeNumbers) {
        invokePortraitScheme("batchDeleteScheme", schemeNumbers);
    }

    public HRMServiceResult getOpenPortraitSettingShowParameter(Map<String, Object> customParams) {
        return (HRMServiceResult) invokePortraitScheme("getOpenPortraitSettingShowParameter", customParams);
    }

    private Object invokePortraitScheme(String methodName, Object... args) {
        return HRMServiceHelper.invokeBizService("hr", "portrait", "IPortraitSchemeService", methodName, args);
    }

    /**
     * One map {adminOrgId, hrBuId} per admin org that belongs to a talent-development HR BU.
     */
    public List<Map<String, Long>> getHrBuByBusinessType(List<Long> adminOrgIds) {
        // queryOriginalArray returns flat rows, so adminorg and hrbu are read as plain ids with
        // getLong. Orgs without a "tdc" orgbu row are left out, and an org with two such rows
        // yields two maps.
        DynamicObject[] orgBus = new HRBaseServiceHelper("orgbu").queryOriginalArray("adminorg,hrbu", new QFilter[]{
                new QFilter("adminorg", "in", adminOrgIds), new QFilter("businesstype", "=", TDC_BUSINESS_TYPE)});
        // With Example's data, [401] gives [{adminOrgId=401, hrBuId=501}].
        return Arrays.stream(orgBus).map(orgBu -> {
            Map<String, Long> map = new HashMap<>(2);
            map.put("adminOrgId", orgBu.getLong("adminorg"));
            map.put("hrBuId", orgBu.getLong("hrbu"));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * The admin orgs the current user holds the permission item on, for the app and entity.
     */
    public Set<Long> getAdminOrgSetByPermItem(String appId, String entityName, String permItemId, String orgField) {
        // Reads the current user from RequestContext.get(), so a context with a user must be set
        // first, as Example does with user 1.
        DynamicObject[] perms = new HRBaseServiceHelper("perm_adminorg").queryOriginalArray("adminorg", new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityName), new QFilter("permitem", "=", permItemId)});
        // Collecting to a set drops an admin org that appears in several permission rows.
        return Arrays.stream(perms).map(perm -> perm.getLong("adminorg")).collect(Collectors.toSet());
    }

    public List<Long> queryJobLevelIds(QFilter[] filters) {
        return queryIds("joblevel", filters);
    }

    public List<Long> queryJobGradeIds(QFilter[] filters) {
        return queryIds("jobgrade", filters);
    }

    /**
     * The labor relation statuses of employees in service.
     */
    public List<Long> queryLaborRelStatus() {
        // With Example's laborrelstatus row (702, inservice "1"), this returns [702].
        return queryIds("laborrelstatus", new QFilter[]{new QFilter("inservice", "=", "1")});
    }

    /**
     * Selects only the id column, so the rows carry nothing else.
     */
    private List<Long> queryIds(String entityName, QFilter[] filters) {
        return Arrays.stream(new HRBaseServiceHelper(entityName).queryOriginalArray("id", filters))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
