/*
 * Change-type ids used by batch import; each has the same value as the matching constant in
 * OrgBatchChgBillConstants.
 */
package kd.hr.homs.common.constants.impo;

/**
 * 批量组织变动导入：变动类型（haos_orgchangetype）的 id。
 */
public interface ImportConstants {

    Long CHANGE_TYPE_ADD_NEW = 1010L;

    Long CHANGE_TYPE_INFO = 1020L;

    Long CHANGE_TYPE_PARENT = 1030L;

    Long CHANGE_TYPE_DISABLE = 1040L;

    Long CHANGE_TYPE_MERGE = 1080L;

    Long CHANGE_TYPE_SPLIT = 1090L;
}
