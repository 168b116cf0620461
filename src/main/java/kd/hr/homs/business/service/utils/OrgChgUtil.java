package kd.hr.homs.business.service.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动的公共方法。
 */
public final class OrgChgUtil {

    private static final String DEFAULT_BSLED = "2999-12-31";

    private OrgChgUtil() {
    }

    /**
     * 删除单据中新增的行政组织（暂存的主数据，含其各版本）。
     */
    public static void deleteOrgAndRelateInfo(List<Long> orgIds) {
        new HRBaseServiceHelper("haos_adminorgdetail").deleteByFilter(new QFilter[] {new QFilter("boid", "in", orgIds)});
    }

    /**
     * A date as yyyy-MM-dd.
     */
    public static Date parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 版本的默认失效日期（长期有效）。
     */
    public static Date getDefaultBsled() {
        try {
            return parseDate(DEFAULT_BSLED);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
