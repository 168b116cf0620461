/*
 * Serializable triple of a rule id, a rule string and a colour string, each set and read without
 * checks.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 配色方案弹窗返回的一条规则：规则引擎策略 id、条件 JSON 与颜色。
 */
public class ColorSchemaBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it stays null rather than 0 until set.
     */
    private Long ruleId;
    private String rule;
    private String color;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
