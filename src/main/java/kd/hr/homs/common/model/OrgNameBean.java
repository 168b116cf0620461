/*
 * Immutable pair of a name and a java.util.Date, both fixed by the constructor.
 */
package kd.hr.homs.common.model;

import java.util.Date;

/**
 * 行政组织某一版本的名称及其失效日期。
 */
public class OrgNameBean {

    private final String name;
    /**
     * The Date reference is stored and returned uncopied, so changing it alters this bean.
     */
    private final Date bsled;

    public OrgNameBean(String name, Date bsled) {
        this.name = name;
        this.bsled = bsled;
    }

    public String getName() {
        return name;
    }

    public Date getBsled() {
        return bsled;
    }
}
