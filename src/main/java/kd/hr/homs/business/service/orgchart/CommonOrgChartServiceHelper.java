package kd.hr.homs.business.service.orgchart;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 各组织结构图共用的服务。
 */
public class CommonOrgChartServiceHelper {

    private CommonOrgChartServiceHelper() {
    }

    /** 行政组织在该日期的版本；不存在时为 null */
    public static DynamicObject getHisOrgTeam(Date date, Long boid) {
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "=", boid));
        return new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalOne("id,boid,name,number", filter.toArray());
    }
}
