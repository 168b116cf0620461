/*
 * Holds one color schema rule as a serializable bean: the color to apply, the list of conditions
 * that select it, and the rule's row index.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;
import java.util.List;

/**
 * 配色方案的一条规则：颜色、条件与所在行（为空时追加）。
 */
public class ColorSchemaRuleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String color;
    private List<ColorSchemaConditionVo> conditions;
    /**
     * Boxed so that it can be null, unlike the primitive int index of the delete and F7 request
     * beans.
     */
    private Integer index;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<ColorSchemaConditionVo> getConditions() {
        return conditions;
    }

    public void setConditions(List<ColorSchemaConditionVo> conditions) {
        this.conditions = conditions;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
