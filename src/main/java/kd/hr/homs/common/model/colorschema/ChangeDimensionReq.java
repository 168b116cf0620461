/*
 * Carries the dimension id that a color schema control switches to, in a serializable bean with
 * one field and its getter and setter.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;

/**
 * 配色方案控件切换维度的请求。
 */
public class ChangeDimensionReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionId;

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }
}
