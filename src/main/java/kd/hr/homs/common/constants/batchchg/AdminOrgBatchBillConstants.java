package kd.hr.homs.common.constants.batchchg;

/**
 * 行政组织批量调整单据常量（合并页面实现此接口，本身不带成员）。
 */
public interface AdminOrgBatchBillConstants {
}
