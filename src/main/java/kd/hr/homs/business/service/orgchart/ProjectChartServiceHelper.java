package kd.hr.homs.business.service.orgchart;

import kd.bos.orm.query.QFilter;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;

/**
 * 项目组织结构图服务。
 */
public class ProjectChartServiceHelper {

    private ProjectChartServiceHelper() {
    }

    /** 项目团队的架构行 */
    public static QFilter getOtClassifyFilter() {
        return new QFilter("orgteam.otclassify", "=", ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID);
    }
}
