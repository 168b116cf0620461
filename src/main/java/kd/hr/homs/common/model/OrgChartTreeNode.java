/*
 * Tree node extending the platform TreeNode with chart-specific values: boid, otclassify, admin
 * org type, a virtual flag, isUphole, isPermOrg, a map of fields to show, and a number. Every
 * field except boid, adminOrgTypeId and number starts with a non-null default.
 */
package kd.hr.homs.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 组织结构图的树节点：左树与右图共用，id 为行政组织的 boid。
 */
public class OrgChartTreeNode extends TreeNode {

    private static final long serialVersionUID = 1L;

    private String boid;
    /** 组织团队分类 */
    private String otclassify = "";
    /** 行政组织类型 */
    private String adminOrgTypeId;
    /**
     * Defaults to FALSE, but the setter accepts null, so null can still reach readers.
     */
    private Boolean virtualOrgFlag = Boolean.FALSE;
    /** 1：可向上查看上级组织，0：不可 */
    private String isUphole = "0";
    /** 1：有数据权限，0：无（只在协作关系图中显示） */
    private int isPermOrg = 1;
    /** 卡片上显示的字段 */
    private Map<String, Object> showFields = new HashMap<>();
    private String number;

    public String getBoid() {
        return boid;
    }

    public void setBoid(String boid) {
        this.boid = boid;
    }

    public String getOtclassify() {
        return otclassify;
    }

    /**
     * Null becomes an empty string, matching the field's default, so getOtclassify never returns
     * null.
     */
    public void setOtclassify(String otclassify) {
        this.otclassify = otclassify == null ? "" : otclassify;
    }

    public String getAdminOrgTypeId() {
        return adminOrgTypeId;
    }

    public void setAdminOrgTypeId(String adminOrgTypeId) {
        this.adminOrgTypeId = adminOrgTypeId;
    }

    public Boolean getVirtualOrgFlag() {
        return virtualOrgFlag;
    }

    public void setVirtualOrgFlag(Boolean virtualOrgFlag) {
        this.virtualOrgFlag = virtualOrgFlag;
    }

    public String getIsUphole() {
        return isUphole;
    }

    /**
     * Stored as a string with default "0". The setter accepts any string, including null.
     */
    public void setIsUphole(String isUphole) {
        this.isUphole = isUphole;
    }

    public int getIsPermOrg() {
        return isPermOrg;
    }

    /**
     * Primitive int defaulting to 1. The setter stores any int without limiting it to 0 or 1.
     */
    public void setIsPermOrg(int isPermOrg) {
        this.isPermOrg = isPermOrg;
    }

    public Map<String, Object> getShowFields() {
        return showFields;
    }

    /**
     * Replaces the default empty map by reference; passing null makes getShowFields return null.
     */
    public void setShowFields(Map<String, Object> showFields) {
        this.showFields = showFields;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
