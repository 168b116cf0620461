// Stand-in for the HR org service's date helper (vendor module): the start of a day.
package kd.hr.haos.common.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class OrgDateTimeUtil {

    private OrgDateTimeUtil() {
    }

    public static Date getStartOfDay(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }
}
