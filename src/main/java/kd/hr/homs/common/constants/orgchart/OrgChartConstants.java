package kd.hr.homs.common.constants.orgchart;

/**
 * 组织结构图常量：卡片维度与组织团队分类的 id。
 */
public interface OrgChartConstants {

    /** 卡片维度：行政组织 */
    Long ORG_CARDDISSION = 1010L;

    /** 卡片维度：项目团队 */
    Long PROJECT_CARDDISSION = 1020L;

    /** 卡片维度：岗位 */
    Long POSITION_CARDDISSION = 1110L;

    /** 组织团队分类：行政组织 */
    Long DEFAULT_OTCCLASSIFY_ID = 1010L;
}
