// Stand-in for the host platform's rule-engine rule result: the rule's match results.
package kd.hr.hbp.common.model.ruleengine;

import java.util.Map;

public class RuleResult {
    private final Map matchResults;

    public RuleResult(Map matchResults) {
        this.matchResults = matchResults;
    }

    public Map getMatchResults() {
        return matchResults;
    }
}
