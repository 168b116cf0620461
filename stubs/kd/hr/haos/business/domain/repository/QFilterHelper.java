// Stand-in for the HR org service's filter helper (vendor module): history versions valid on a day
// (bsed <= day <= bsled) and enabled records.
package kd.hr.haos.business.domain.repository;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class QFilterHelper {

    private QFilterHelper() {
    }

    public static QFilter createValidHisVersionFilterByOnePoint(Date date) {
        Date day = HRDateTimeUtils.truncateDate(date);
        return new QFilter("bsed", "<=", day).and(new QFilter("bsled", ">=", day));
    }

    public static QFilter createEnabledFilter() {
        return new QFilter("enable", "=", "1");
    }
}
