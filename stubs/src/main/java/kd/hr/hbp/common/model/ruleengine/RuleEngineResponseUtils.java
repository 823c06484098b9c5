// Stand-in for the host platform's rule-engine reply reader: {responseCode, policyResults:[{ruleResults:[{matchResults}]}]} to SceneResult.
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {
    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        List<PolicyResult> policyResults = new ArrayList<>();
        List<Map<String, Object>> policies = (List<Map<String, Object>>) response.getOrDefault("policyResults", new ArrayList<>());
        for (Map<String, Object> policy : policies) {
            List<RuleResult> ruleResults = new ArrayList<>();
            for (Map<String, Object> rule : (List<Map<String, Object>>) policy.getOrDefault("ruleResults", new ArrayList<>())) {
                ruleResults.add(new RuleResult((Map) rule.get("matchResults")));
            }
            policyResults.add(new PolicyResult(ruleResults));
        }
        return new SceneResult(String.valueOf(response.get("responseCode")), policyResults);
    }
}
