/*
 * Hooks for the organization-chart left tree: an extra filter per structure scheme and the company
 * name shown after a node. It has static methods only, and the constructor is private so it cannot
 * be instantiated.
 */
package kd.hr.homs.business.service.proxy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织结构图左树的可扩展部分：架构的附加过滤与节点名称后显示的公司。
 */
public class ProxyUtils {

    private ProxyUtils() {
    }

    /** 架构方案的附加过滤条件；没有附加条件 */
    public static QFilter getCustomFilter(String structProjectId) {
        return null;
    }

    /** 行政组织在该日期所属公司的名称；没有所属公司时为 null */
    public static String getLeftTreeNodeName(long boid, Date date, String structProjectId) {
        // Combines the versions valid at the given date with the organization's boid.
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "=", boid));
        // The related company name is read under the alias "company", which the return line uses.
        DynamicObject detail = new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalOne("belongcompany.name company",
                filter.toArray());
        return detail == null ? null : detail.getString("company");
    }
}
