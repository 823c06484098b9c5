// Stand-in for the other apps' services that HRMServiceHelper reaches (cadm, tsirm, tdcs, tjga, hrpi, rule engine, portrait), answering from the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.mservice.HRMServiceResult;

@SuppressWarnings("unchecked")
public class RemoteServices {
    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        switch (serviceName + "." + methodName) {
            case "ICADMService.getNominateRecord":
                return HRMServiceResult.success(cadmRecords("cadm_nominaterecord", (Map<String, Object>) args[0]));
            case "ICADMService.getTenureRecord":
                return HRMServiceResult.success(cadmRecords("cadm_tenurerecord", (Map<String, Object>) args[0]));
            case "IInterviewCtlInfoService.getInterviewRecord":
                Map<String, Object> interviews = new LinkedHashMap<>();
                for (Long id : (List<Long>) args[0]) {
                    interviews.put(id.toString(), map("data", maps("tsirm_interview", id, "interviewdate", (Date) args[1], (Date) args[2])));
                }
                return interviews;
            case "IInterviewCtlInfoService.getInterviewDetail":
                List<Map<String, Object>> details = new ArrayList<>();
                for (DynamicObject detail : query("tsirm_interviewdetail", new QFilter("interview", "=", args[0]))) {
                    Date time = detail.getDate("interviewtime");
                    details.add(map("interviewTotalResult", detail.getString("interviewtotalresult"),
                            "interviewTime", time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)));
                }
                return map(args[0].toString(), details);
            case "IReviewResultService.listReviewResult":
                return new HRBaseServiceHelper("tdcs_reviewresult").query(null, new QFilter[]{employee(args[0]),
                        args[1] == null ? null : new QFilter("reviewdate", "<=", args[1])}, "reviewdate desc");
            case "ITJGAService.queryApplyInfoByEmployeeId":
                return map("isSuccess", true, "data", maps("tjga_apply", args[0], null, null, null));
            case "IHRPIPerfResultService.queryPerfResultByEmployee":
                return new ArrayList<>(Arrays.asList(query("hrpi_perfresult", new QFilter("employee", "in", args[0]))));
            case "ITalentPoolService.getReserveTalentByEmployeeId":
                return new HRBaseServiceHelper("tdcs_reservetalent").query((String) args[1],
                        new QFilter[]{employee(args[0]), (QFilter) args[3]}, (String) args[2]);
            case "IRuleEngineService.addPolicy":
                return RuleEngineService.savePolicy((Map<String, Object>) args[0], true);
            case "IRuleEngineService.modifyPolicy":
                return RuleEngineService.savePolicy((Map<String, Object>) args[0], false);
            case "IRuleEngineService.batchModifyPolicy":
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> policy : (List<Map<String, Object>>) args[0]) {
                    ids.add(RuleEngineService.savePolicy(policy, false).get("id"));
                }
                return map("success", true, "ids", ids);
            case "IRuleEngineService.queryPolicy":
                return RuleEngineService.row(new HRBaseServiceHelper("ruleengine_policy")
                        .loadDynamicObject(new QFilter[]{new QFilter("number", "=", args[0])}));
            case "IRuleEngineService.queryPolicyById":
                return RuleEngineService.row(new HRBaseServiceHelper("ruleengine_policy").loadSingle(args[0]));
            case "IRuleEngineService.queryPolicyRule":
                return RuleEngineService.policyRules((List<String>) args[0], (List<String>) args[1]);
            case "IRuleEngineService.callRuleEngine":
                return RuleEngineService.call((Map<String, Object>) args[0]);
            case "IPortraitSchemeService.deleteView":
                new HRBaseServiceHelper("portrait_view").deleteByFilter(new QFilter[]{
                        new QFilter("scene", "=", args[0]), new QFilter("scheme", "!=", args[1])});
                return null;
            case "IPortraitSchemeService.deleteScheme":
                return deleteSchemes(Collections.singletonList(args[0]));
            case "IPortraitSchemeService.batchDeleteScheme":
                return deleteSchemes((List<Object>) args[0]);
            case "IPortraitSchemeService.getOpenPortraitSettingShowParameter":
                return HRMServiceResult.success(map("formId", "tlmg_portraitsetting", "customParams", args[0]));
            default:
                throw new UnsupportedOperationException(appId + "/" + serviceName + "/" + methodName);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static DynamicObject[] query(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query(null, filters);
    }

    private static QFilter employee(Object id) {
        return new QFilter("employee", "=", id);
    }

    private static List<Map<String, Object>> cadmRecords(String entity, Map<String, Object> params) {
        return maps(entity, params.get("employeeId"), "date", (Date) params.get("startDate"), (Date) params.get("endDate"));
    }

    /** The employee's records (dateField within [start, end], a null bound open) as value maps, references as ids. */
    private static List<Map<String, Object>> maps(String entity, Object employeeId, String dateField, Date start, Date end) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject record : query(entity, employee(employeeId), start == null ? null : new QFilter(dateField, ">=", start),
                end == null ? null : new QFilter(dateField, "<=", end))) {
            Map<String, Object> values = new LinkedHashMap<>(record.getValues());
            values.replaceAll((key, value) -> DataStore.plain(value));
            maps.add(values);
        }
        return maps;
    }

    private static Object deleteSchemes(List<Object> numbers) {
        for (DynamicObject scheme : query("portrait_scheme", new QFilter("number", "in", numbers))) {
            new HRBaseServiceHelper("portrait_view").deleteByFilter(new QFilter[]{new QFilter("scheme", "=", scheme.getString("id"))});
            new HRBaseServiceHelper("portrait_scheme").deleteByFilter(new QFilter[]{new QFilter("id", "=", scheme.getPkValue())});
        }
        return null;
    }
}
