/*
 * Serializable mutable bean pairing a tip code with its text; both are null until set.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

/**
 * 结构图上显示的提示：编码（如 NoData）与提示内容。
 */
public class ErrorTips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Free text; no length or format rule is applied here.
     */
    private String info;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
