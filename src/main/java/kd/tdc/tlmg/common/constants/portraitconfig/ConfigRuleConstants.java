package kd.tdc.tlmg.common.constants.portraitconfig;

/**
 * @description: 规则引擎策略与规则常量
 **/
public class ConfigRuleConstants {

    /**
     * Status of a policy entry in a policy request: the entry is added, changed or removed.
     */
    public enum ModifyStatus {
        NEW("new"),
        MODIFY("modify"),
        DELETE("delete");

        private final String number;

        ModifyStatus(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
