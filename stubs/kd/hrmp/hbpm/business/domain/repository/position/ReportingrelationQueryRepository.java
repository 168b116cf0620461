// Stand-in for the position module's repository of reporting relations (vendor module): the
// hbpm_reportingrelation rows of the positions that hold a work role, each with its type
// (reportingtype) and, as its parent, the work role of the position reported to, valid on a day.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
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
        QFilter filter = new QFilter("position.workrole", "in", workRoleIds).and(new QFilter("bsed", "<=", day))
                .and(new QFilter("bsled", ">=", day));
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject relation : Store.load("hbpm_reportingrelation", filter.toArray(), "id", 0)) {
            DynamicObject parent = relation.getDynamicObject("parent");
            relation.set("parent", parent == null ? null : parent.getDynamicObject("workrole"));
            relations.add(relation);
        }
        return relations;
    }
}
