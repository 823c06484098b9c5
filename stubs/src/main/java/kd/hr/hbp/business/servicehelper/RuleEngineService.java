// Stand-in for the rule engine's IRuleEngineService: policies with BU and rule entries kept in the stand-in store, calls answered from them.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unchecked")
class RuleEngineService {
    private static final HRBaseServiceHelper POLICY = new HRBaseServiceHelper("ruleengine_policy");
    private static final HRBaseServiceHelper BU = new HRBaseServiceHelper("ruleengine_policybu");
    private static final HRBaseServiceHelper RULE = new HRBaseServiceHelper("ruleengine_policyrule");

    /** Adds a policy (enabled unless told otherwise) or updates the keys present; entries follow their modifystatus. */
    static Map<String, Object> savePolicy(Map<String, Object> policy, boolean add) {
        DynamicObject record = POLICY.generateEmptyDynamicObject();
        if (add) {
            record.set("enable", "1");
        }
        policy.forEach((key, value) -> {
            if (!key.startsWith("entry") && !(add && "id".equals(key))) {
                record.set(key, value);
            }
        });
        POLICY.saveOne(record);
        Long id = record.getLong("id");
        saveEntries(BU, (List<Map<String, Object>>) policy.get("entrybulist"), id);
        saveEntries(RULE, (List<Map<String, Object>>) policy.get("entryrulelist"), id);
        return RemoteServices.map("success", true, "id", id);
    }

    private static void saveEntries(HRBaseServiceHelper helper, List<Map<String, Object>> entries, Long policyId) {
        if (entries == null) {
            return;
        }
        for (Map<String, Object> entry : entries) {
            Object status = entry.get("modifystatus");
            if ("delete".equals(status)) {
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", entry.get("id"))});
                continue;
            }
            DynamicObject record = helper.generateEmptyDynamicObject();
            entry.forEach((key, value) -> {
                if (!"modifystatus".equals(key)) {
                    record.set(key, value);
                }
            });
            if (!"modify".equals(status)) {
                record.set("policy", policyId);
            }
            helper.saveOne(record);
        }
    }

    /** The policy as a flat row with its first BU entry; null for no policy. */
    static DynamicObject row(DynamicObject policy) {
        if (policy == null) {
            return null;
        }
        DynamicObject row = new DynamicObject(DynamicObjectType.of("ruleengine_policy"), true);
        for (String key : new String[]{"id", "name", "number", "description", "createbu", "enable"}) {
            row.set(key, policy.get(key));
        }
        DynamicObject bu = BU.loadDynamicObject(new QFilter[]{new QFilter("policy", "=", policy.getPkValue())});
        row.set("entrybulist.id", bu == null ? null : bu.getPkValue());
        row.set("entrybulist.entitybu", bu == null ? null : bu.getLong("entitybu"));
        return row;
    }

    static DynamicObjectCollection policyRules(List<String> policyNumbers, List<String> ruleNumbers) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject policy : POLICY.query(null, new QFilter[]{new QFilter("number", "in", policyNumbers)})) {
            for (DynamicObject rule : RULE.query(null, new QFilter[]{new QFilter("policy", "=", policy.getPkValue()),
                    new QFilter("rulenumber", "in", ruleNumbers)}, "ruleorder")) {
                DynamicObject row = row(policy);
                for (String key : new String[]{"id", "rulenumber", "rulename", "filtercondition", "filterresult", "ruleenable"}) {
                    row.set("entryrulelist." + key, rule.get(key));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Runs the enabled listed policies: one rule result per enabled rule, its match_result the stored filterresult. */
    static Map<String, Object> call(Map<String, Object> request) {
        List<Map<String, Object>> policyResults = new ArrayList<>();
        List<Long> ids = (List<Long>) request.get("executePolicyIds");
        for (Long id : ids == null ? new ArrayList<Long>() : ids) {
            DynamicObject policy = POLICY.loadSingle(id);
            if (policy == null || "0".equals(policy.getString("enable"))) {
                continue;
            }
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            for (DynamicObject rule : RULE.query(null, new QFilter[]{new QFilter("policy", "=", id),
                    new QFilter("ruleenable", "=", true)}, "ruleorder")) {
                // Each enabled rule reports its stored filterresult as its match without checking
                // filtercondition against the request, unlike the platform rule engine, which
                // evaluates each rule's condition on the input it is sent.
                ruleResults.add(RemoteServices.map("ruleNumber", rule.getString("rulenumber"),
                        "matchResults", RemoteServices.map("match_result", rule.getString("filterresult"))));
            }
            policyResults.add(RemoteServices.map("policyId", id, "ruleResults", ruleResults));
        }
        return RemoteServices.map("responseCode", "200", "policyResults", policyResults);
    }
}
