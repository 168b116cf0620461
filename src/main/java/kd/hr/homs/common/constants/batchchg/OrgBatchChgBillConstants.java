package kd.hr.homs.common.constants.batchchg;

/**
 * 组织变动批量调整单常量：变动类型、变动场景与行政组织类型标准的 id。
 */
public interface OrgBatchChgBillConstants {

    /** 变动类型：新设 */
    Long CHANGE_TYPE_ADD = 1010L;

    /** 变动类型：信息变更 */
    Long CHANGE_TYPE_INFO = 1020L;

    /** 变动类型：调整上级 */
    Long CHANGE_TYPE_PARENT = 1030L;

    /** 变动类型：停用 */
    Long CHANGE_TYPE_DISABLE = 1040L;

    /** 变动类型：合并 */
    Long CHANGE_TYPE_MERGE = 1080L;

    /** 变动类型：拆分 */
    Long CHANGE_TYPE_SPLIT = 1090L;

    /** 变动类型：修订 */
    Long CHANGE_TYPE_REVISE = 1100L;

    /** 变动场景：启用 */
    Long CHANGE_SCENE_ENABLE = 1070L;

    /** 变动场景：组织修订 */
    Long CHANGE_SCENE_REVISE = 1100L;

    /** 停用的变动类型，停用列表按它取变动场景 */
    Long CHANGE_SCENE_DISABLE = 1040L;

    /** 协作关系类型的组织分类 */
    Long OTCLASSIFY_1010 = 1010L;

    /** 行政组织类型标准：部门 */
    Long ADMINORGORGTYPE_DEPARTMENT = 1040L;
}
