/*
 * Carries one organization change taken from an in-transit bill to the batch checks. All fields
 * are set once in the constructor and exposed through getters only.
 */
package kd.hr.homs.business.service.validcommon;

/**
 * 在途单据中的一条组织变动：组织（版本 id 与 boid）、单据上的上级组织（版本 id）、单据编号、
 * 组织名称、变动类型与是否设置为待停用。
 */
public class OrgBatchCheckDto {

    /**
     * The version id of the organization; orgBoId below holds its business id.
     */
    private Long orgId;
    private Long orgBoId;
    /**
     * This is a version id, not a boid, so it should be compared with version ids.
     */
    private Long parentOrgId;
    private String billNo;
    private String name;
    private Long changeTypeId;
    /**
     * True when the bill flags this organization to be disabled.
     */
    private boolean tobeDisableFlag;

    public OrgBatchCheckDto(Long orgId, Long orgBoId, Long parentOrgId, String billNo, String name,
            Long changeTypeId, boolean tobeDisableFlag) {
        this.orgId = orgId;
        this.orgBoId = orgBoId;
        this.parentOrgId = parentOrgId;
        this.billNo = billNo;
        this.name = name;
        this.changeTypeId = changeTypeId;
        this.tobeDisableFlag = tobeDisableFlag;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getName() {
        return name;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }
}
