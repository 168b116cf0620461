package kd.hr.homs.common.constants.fastchg;

/**
 * 行政组织修订日志：日志实体、打开日志列表时所选组织的参数。
 */
public interface AdminOrgReviseLogConstants {

    /** 修订日志：adminorgbo、creator、entryentity（修订明细）、orgentryentity（修订前的组织版本） */
    String REVISE_LOG_ENTITY = "homs_reviseorglog";

    /** 日志列表的参数：所选组织的 id（字符串） */
    String SELECT_ORG_IDS = "selectOrgIds";
}
