/*
 * A plain mutable holder of string values for one organization row. It stores old and new names
 * and numbers, the organization type, the parent and corporate organizations, the change scene,
 * and values before and after a merge or split. ImportValidationModel keeps one per thread in its
 * importValidationOrgBO ThreadLocal. It has no logic: every field starts null and only changes
 * through its setter.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

public class ImportValidationOrgBO {
    /**
     * oldName and oldNumber form one name/number pair; none of the fields here cross-check each
     * other.
     */
    private String oldName;
    private String oldNumber;
    /**
     * newChName and newEnName are two separate name values that share the single newNumber.
     */
    private String newChName;
    private String newEnName;
    private String newNumber;
    /**
     * Name and number of the organization type.
     */
    private String orgTypeName;
    private String orgTypeNumber;
    /**
     * Name and number of the parent organization.
     */
    private String parentOrgName;
    private String parentOrgNumber;
    /**
     * Name and number of the corporate organization.
     */
    private String corporateOrgName;
    private String corporateOrgNumber;
    /**
     * Name and number of the change scene.
     */
    private String changeSceneName;
    private String changeSceneNumber;
    /**
     * The before-merge and before-split pairs are independent fields, so both may be set on the
     * same object.
     */
    private String beforeMergeNumber;
    private String beforeMergeName;
    private String beforeSplitNumber;
    private String beforeSplitName;
    /**
     * The after-merge and after-split pairs mirror the before fields.
     */
    private String afterMergeNumber;
    private String afterMergeName;
    private String afterSplitNumber;
    private String afterSplitName;

    /**
     * Every getter returns the stored reference as is, with no default, so an unset field reads as
     * null.
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * Every setter accepts any value, including null or empty, without validation.
     */
    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public String getNewChName() {
        return newChName;
    }

    public void setNewChName(String newChName) {
        this.newChName = newChName;
    }

    public String getNewEnName() {
        return newEnName;
    }

    public void setNewEnName(String newEnName) {
        this.newEnName = newEnName;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public String getOrgTypeName() {
        return orgTypeName;
    }

    public void setOrgTypeName(String orgTypeName) {
        this.orgTypeName = orgTypeName;
    }

    public String getOrgTypeNumber() {
        return orgTypeNumber;
    }

    public void setOrgTypeNumber(String orgTypeNumber) {
        this.orgTypeNumber = orgTypeNumber;
    }

    public String getParentOrgName() {
        return parentOrgName;
    }

    public void setParentOrgName(String parentOrgName) {
        this.parentOrgName = parentOrgName;
    }

    public String getParentOrgNumber() {
        return parentOrgNumber;
    }

    public void setParentOrgNumber(String parentOrgNumber) {
        this.parentOrgNumber = parentOrgNumber;
    }

    public String getCorporateOrgName() {
        return corporateOrgName;
    }

    public void setCorporateOrgName(String corporateOrgName) {
        this.corporateOrgName = corporateOrgName;
    }

    public String getCorporateOrgNumber() {
        return corporateOrgNumber;
    }

    public void setCorporateOrgNumber(String corporateOrgNumber) {
        this.corporateOrgNumber = corporateOrgNumber;
    }

    public String getChangeSceneName() {
        return changeSceneName;
    }

    public void setChangeSceneName(String changeSceneName) {
        this.changeSceneName = changeSceneName;
    }

    public String getChangeSceneNumber() {
        return changeSceneNumber;
    }

    public void setChangeSceneNumber(String changeSceneNumber) {
        this.changeSceneNumber = changeSceneNumber;
    }

    public String getBeforeMergeNumber() {
        return beforeMergeNumber;
    }

    public void setBeforeMergeNumber(String beforeMergeNumber) {
        this.beforeMergeNumber = beforeMergeNumber;
    }

    public String getBeforeMergeName() {
        return beforeMergeName;
    }

    public void setBeforeMergeName(String beforeMergeName) {
        this.beforeMergeName = beforeMergeName;
    }

    public String getBeforeSplitNumber() {
        return beforeSplitNumber;
    }

    public void setBeforeSplitNumber(String beforeSplitNumber) {
        this.beforeSplitNumber = beforeSplitNumber;
    }

    public String getBeforeSplitName() {
        return beforeSplitName;
    }

    public void setBeforeSplitName(String beforeSplitName) {
        this.beforeSplitName = beforeSplitName;
    }

    public String getAfterMergeNumber() {
        return afterMergeNumber;
    }

    public void setAfterMergeNumber(String afterMergeNumber) {
        this.afterMergeNumber = afterMergeNumber;
    }

    public String getAfterMergeName() {
        return afterMergeName;
    }

    public void setAfterMergeName(String afterMergeName) {
        this.afterMergeName = afterMergeName;
    }

    public String getAfterSplitNumber() {
        return afterSplitNumber;
    }

    public void setAfterSplitNumber(String afterSplitNumber) {
        this.afterSplitNumber = afterSplitNumber;
    }

    public String getAfterSplitName() {
        return afterSplitName;
    }

    public void setAfterSplitName(String afterSplitName) {
        this.afterSplitName = afterSplitName;
    }
}
