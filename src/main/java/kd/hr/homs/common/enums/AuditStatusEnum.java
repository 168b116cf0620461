package kd.hr.homs.common.enums;

/**
 * 单据状态（billstatus）及其名称。
 */
public enum AuditStatusEnum {

    TEMP_SAVE("A", "暂存"),
    /**
     * B and D are the in-way statuses that HOMSAdminOrgBillRepository queries.
     */
    SUBMITTED("B", "已提交"),
    AUDITED("C", "审核通过"),
    AUDITING("D", "审核中"),
    UNPASSED("E", "审核未通过"),
    DISCARDED("F", "已废弃"),
    WAIT_RESUBMIT("G", "待重新提交");

    private final String status;
    private final String name;

    AuditStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    /**
     * The name of a status code; an unknown code is returned as it is.
     */
    public static String getName(String status) {
        for (AuditStatusEnum value : values()) {
            // A null status matches nothing and comes back as null.
            if (value.status.equals(status)) {
                return value.name;
            }
        }
        return status;
    }
}
