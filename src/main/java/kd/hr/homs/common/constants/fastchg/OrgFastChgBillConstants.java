package kd.hr.homs.common.constants.fastchg;

/**
 * 行政组织快速变动单据常量：行政组织类型标准的 id。
 */
public interface OrgFastChgBillConstants {

    /** 集团 */
    Long ID_ORGTYPE_GROUP = 1010L;

    /** 公司 */
    Long ID_ORGTYPE_COMPANY = 1020L;

    /** 区域 */
    Long ID_ORGTYPE_REGION = 1030L;

    /** 部门 */
    Long ID_ORGTYPE_DEPARTMENT = 1040L;
}
