/*
 * Holds one condition of a color schema rule as a serializable bean: a dimension id, a comparison
 * key, and the list of values to compare against.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;
import java.util.List;

/**
 * 配色方案规则的一个条件：维度（homs_cardconfig 的 id）、比较方式与值。
 */
public class ColorSchemaConditionVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionId;
    private String compare;
    /**
     * One condition can test several values; the setter stores the caller's list by reference, so
     * later changes made by the caller show through.
     */
    private List<String> values;

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
