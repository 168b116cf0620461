package kd.hr.homs.business.service.orgchart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 各组织结构图共用的服务：组织的历史版本、许可剩余期限的提示、方案的查询日期、导出日志。
 */
public class CommonOrgChartServiceHelper {

    private static final String APP_ID = "homs";

    private CommonOrgChartServiceHelper() {
    }

    /** 行政组织在该日期的版本；不存在时为 null */
    public static DynamicObject getHisOrgTeam(Date date, Long boid) {
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "=", boid));
        return new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalOne("id,boid,name,number", filter.toArray());
    }

    /**
     * 首次打开或刷新（标记为 1）时带上许可的剩余期限：没有有效许可时剩余 0 天
     */
    public static void setTermRemaning(Map<String, Object> params, String flag) {
        if (!"1".equals(flag)) {
            return;
        }
        Map<String, Object> term = new HashMap<>();
        boolean licensed = LicenseServiceHelper.checkLicense(APP_ID);
        Date expireDate = licensed ? LicenseServiceHelper.getLicenseExpireDate(APP_ID) : null;
        long remainDays = expireDate == null ? 0L
                : Math.max(0L, TimeUnit.MILLISECONDS.toDays(expireDate.getTime() - System.currentTimeMillis()));
        term.put("hasLicense", licensed && expireDate != null);
        term.put("remainDays", remainDays);
        params.put("termRemain", term);
    }

    /**
     * 查询日期（yyyy-MM-dd）是否是该日期的同一天
     */
    public static boolean isSameDay(String queryDate, Date date) {
        if (queryDate == null || date == null) {
            return false;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return queryDate.startsWith(day);
    }

    /**
     * 记录结构图导出的操作日志
     */
    public static void addChartExportOperateLog(String formId, String operateName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("formid", formId);
        log.set("opname", operateName);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        helper.save(new DynamicObject[] {log});
    }
}
