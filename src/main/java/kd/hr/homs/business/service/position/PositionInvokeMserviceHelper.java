/*
 * Loads the administrative-organization versions that are valid on one day and returns a small map
 * per organization, keyed by its boid as a string. The caller gets plain values instead of the
 * records, with the virtual-organization flag turned into a string.
 */
package kd.hr.homs.business.service.position;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位调用行政组织信息的帮助类
 */
public class PositionInvokeMserviceHelper {

    /**
     * 查询行政组织在某日的信息
     *
     * @param adminOrgIds 行政组织ID（boid）
     * @param date        查询日期
     * @return 按行政组织ID（字符串）分组的信息：id、name、number、org、isvirtualorg（"true"/"false"）；查无数据时为空
     */
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> adminOrgIds, Date date) {
        // Time of day is dropped so that a version ending on the query day still matches the bsled
        // bound.
        Date day = HRDateTimeUtils.truncateDate(date);
        // A version matches only if the day falls within its range, bsed <= day <= bsled.
        QFilter filter = new QFilter("boid", "in", adminOrgIds).and(new QFilter("bsed", "<=", day))
                .and(new QFilter("bsled", ">=", day));
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject adminOrg : new HRBaseServiceHelper("haos_adminorghr").loadDynamicObjectArray(new QFilter[]{filter})) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", adminOrg.getLong("boid"));
            info.put("name", adminOrg.getString("name"));
            info.put("number", adminOrg.getString("number"));
            info.put("org", adminOrg.getLong("org.id"));
            info.put("isvirtualorg", String.valueOf(adminOrg.getBoolean("isvirtualorg")));
            // The key is the boid, not the version id, so if two versions of one organization
            // match, the one loaded last replaces the earlier one.
            result.put(String.valueOf(adminOrg.getLong("boid")), info);
        }
        return result;
    }
}
