// Stand-in for the HR rule engine's result of checking a condition.
package kd.bos.ext.hr.ruleengine.infos;

public class RuleValidateInfo {

    private final boolean success;

    public RuleValidateInfo(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
