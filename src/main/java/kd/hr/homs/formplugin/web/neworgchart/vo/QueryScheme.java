/*
 * Serializable bean holding a scheme id, a name and an int default flag.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

/**
 * 方案列表中的一个查询方案；默认方案的 isDefault 为 1。
 */
public class QueryScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Primitive, so a scheme whose flag was never set reads as 0, which differs from the default
     * marker 1.
     */
    private int isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
