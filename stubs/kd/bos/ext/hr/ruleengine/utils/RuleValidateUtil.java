// Stand-in for the HR rule engine's condition check: a condition is complete when it parses and
// each of its conditions names a parameter, an operator and at least one non-empty value.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public final class RuleValidateUtil {

    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String conditionJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return new RuleValidateInfo(false);
        }
        RuleConditionInfo info;
        try {
            info = JSON.parseObject(conditionJson, RuleConditionInfo.class);
        } catch (RuntimeException e) {
            return new RuleValidateInfo(false);
        }
        if (info == null || info.getConditionList() == null || info.getConditionList().isEmpty()) {
            return new RuleValidateInfo(false);
        }
        for (ConditionInfo condition : info.getConditionList()) {
            if (isBlank(condition.getParam()) || isBlank(condition.getOperator()) || condition.getValue() == null
                    || condition.getValue().stream().allMatch(RuleValidateUtil::isBlank)) {
                return new RuleValidateInfo(false);
            }
        }
        return new RuleValidateInfo(true);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
