package kd.hr.homs.common.constants.batchchg;

/**
 * 批量组织变动单的常量；变动类型与 ImportConstants 的取值相同。
 */
public interface OrgBatchChgBillConstants {

    Long CHANGE_TYPE_MERGE = 1080L;

    Long CHANGE_TYPE_SPLIT = 1090L;
}
