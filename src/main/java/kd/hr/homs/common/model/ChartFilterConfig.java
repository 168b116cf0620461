/*
 * Serializable description of one chart filter condition: its number, name, type, a metadata
 * number, an identifier, a mustInput flag and a string-to-string enumKey map.
 * DEFAULT_FILTER_NUMBERS comes from Arrays.asList, so it is fixed-size: add or remove on it throws
 * UnsupportedOperationException.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 组织结构图的过滤条件配置（homs_chartfilterconfig）。内置条件（组织体系管理组织、行政组织类型、
 * 汇报及协作关系、查询日期）的编码即其条件值在页面缓存中的键；其余为扩展条件，值缓存在自己的编码下。
 */
public class ChartFilterConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 内置过滤条件的编码 */
    public static final Collection<String> DEFAULT_FILTER_NUMBERS = Arrays.asList("queryOrgId", "queryAdminOrgTypes",
            "queryCooprelTypes", "datefield");

    /**
     * Checking whether a condition is built in means comparing this value with
     * DEFAULT_FILTER_NUMBERS; contains uses equals, so the match is exact and case-sensitive.
     */
    private String number;
    private String name;
    /** 1：基础资料选择 */
    private String type;
    private String metaDataNumber;
    private String identifier;
    /**
     * A String, not a boolean, and nothing here restricts which values it holds.
     */
    private String mustInput;
    /**
     * Starts as an empty HashMap, but setEnumKey stores its argument as given. Passing null makes
     * getEnumKey return null afterwards.
     */
    private Map<String, String> enumKey = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetaDataNumber() {
        return metaDataNumber;
    }

    public void setMetaDataNumber(String metaDataNumber) {
        this.metaDataNumber = metaDataNumber;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMustInput() {
        return mustInput;
    }

    public void setMustInput(String mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, String> getEnumKey() {
        return enumKey;
    }

    public void setEnumKey(Map<String, String> enumKey) {
        this.enumKey = enumKey;
    }
}
