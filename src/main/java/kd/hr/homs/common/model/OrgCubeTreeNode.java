/*
 * Plain node made of strings: id, text, parentId, changeType and changeTypeId, hasPermission,
 * oldName, managerName and managerImg. id and parentId have no setters, so only a constructor can
 * give them values; every other field can also be set afterwards.
 */
package kd.hr.homs.common.model;

/**
 * 组织图（立方视图、合并拆分画布）的一个节点，以 JSON 交给前端。
 */
public class OrgCubeTreeNode {

    private String id;

    private String text;

    private String parentId;

    private String changeType;

    private String changeTypeId;

    /**
     * Permission is held as a string, not a boolean, and nothing here limits its values.
     */
    private String hasPermission;

    private String oldName;

    private String managerName;

    private String managerImg;

    /**
     * Leaves every field null. id and parentId have no setters, so on an object built this way
     * they stay null.
     */
    public OrgCubeTreeNode() {
    }

    public OrgCubeTreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * Chains to the two-argument constructor for id and text, then sets parentId, changeType and
     * hasPermission. changeTypeId is not a parameter and stays null until set.
     */
    public OrgCubeTreeNode(String id, String text, String parentId, String changeType, String hasPermission) {
        this(id, text);
        this.parentId = parentId;
        this.changeType = changeType;
        this.hasPermission = hasPermission;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(String changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public String getHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(String hasPermission) {
        this.hasPermission = hasPermission;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public String getManagerImg() {
        return managerImg;
    }

    public void setManagerImg(String managerImg) {
        this.managerImg = managerImg;
    }
}
