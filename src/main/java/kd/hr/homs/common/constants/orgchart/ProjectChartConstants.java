package kd.hr.homs.common.constants.orgchart;

/**
 * 项目组织结构图常量。
 */
public interface ProjectChartConstants {

    /** 组织团队分类：项目团队 */
    Long DEFAULT_OTCCLASSIFY_ID = 1020L;

    /** 卡片维度：项目团队 */
    Long DEFAULT_CARD_DIMENSION_ID = 1020L;
}
