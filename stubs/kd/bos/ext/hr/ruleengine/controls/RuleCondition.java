// Stand-in for the HR rule engine's rule-condition control (see RuleControl).
package kd.bos.ext.hr.ruleengine.controls;

public class RuleCondition extends RuleControl {
}
