// Stand-in for the position module's repository of reporting relations (vendor module):
// hbpm_reportingrelation rows of a work role (workrole), with their type (reportingtype), the
// role reported to (parent) and their validity (bsed/bsled).
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class ReportingrelationQueryRepository {

    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The relations of the work roles in effect today. */
    public List<DynamicObject> queryReportRelationByWorkRoleIds(List<Long> workRoleIds) {
        return queryChangeRelationhis(workRoleIds, new Date());
    }

    /** The relations of the work roles valid on the day. */
    public List<DynamicObject> queryChangeRelationhis(List<Long> workRoleIds, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date);
        QFilter filter = new QFilter("workrole", "in", workRoleIds).and(new QFilter("bsed", "<=", day))
                .and(new QFilter("bsled", ">=", day));
        return Arrays.asList(Store.load("hbpm_reportingrelation", filter.toArray(), "id", 0));
    }
}
