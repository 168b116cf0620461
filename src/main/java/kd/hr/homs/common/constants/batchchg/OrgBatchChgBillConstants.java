package kd.hr.homs.common.constants.batchchg;

/**
 * 行政组织批量调整单常量：变动类型、变动场景与协作关系分类的 id。
 */
public interface OrgBatchChgBillConstants {

    /** 变动类型：新设 */
    Long CHANGE_TYPE_ADD = 1010L;

    /** 变动类型：合并 */
    Long CHANGE_TYPE_MERGE = 1080L;

    /** 变动类型：拆分 */
    Long CHANGE_TYPE_SPLIT = 1090L;

    /** 变动场景：启用，批量调整中不可选 */
    Long CHANGE_SCENE_ENABLE = 1070L;

    /** 停用的变动类型，停用列表按它取变动场景 */
    Long CHANGE_SCENE_DISABLE = 1040L;

    /** 协作关系类型的组织分类 */
    Long OTCLASSIFY_1010 = 1010L;
}
