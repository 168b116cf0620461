/*
 * Carries the row index of the rule whose base-data value is to be picked; if it is never set, the
 * int reads as 0.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;

/**
 * 配色方案控件为一条规则选择基础资料值的请求：规则所在行。
 */
public class ColorSchemaRuleOpenF7Req implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
