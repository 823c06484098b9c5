// Stand-in for the host platform's rule-engine policy result: the results of its rules.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;

public class PolicyResult {
    private final List<RuleResult> ruleResults;

    public PolicyResult(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }
}
