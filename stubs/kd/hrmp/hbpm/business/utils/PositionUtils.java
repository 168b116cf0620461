// Stand-in for the position module's helpers (vendor module): dates, the filter of the versions
// valid on a day, and picker captions.
package kd.hrmp.hbpm.business.utils;

import java.text.ParseException;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class PositionUtils {

    private PositionUtils() {
    }

    /** Today, at midnight. */
    public static Date getCurrentDate() {
        return HRDateTimeUtils.truncateDate(new Date());
    }

    /** A yyyy-MM-dd[ HH:mm:ss] text as a date; null for an empty or unreadable one. */
    public static Date formatDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The versions in effect or expired (not pending) whose validity covers the day; null
     * without a day.
     */
    public static QFilter getHisFilter(Date date) {
        if (date == null) {
            return null;
        }
        Date day = HRDateTimeUtils.truncateDate(date);
        return new QFilter("bsed", "<=", day).and(new QFilter("bsled", ">=", day))
                .and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
    }

    /**
     * The picker of a field named in the comma list (",a,b,") is captioned with the field's
     * label on the entity ("labels" of its metadata).
     */
    public static void reNameF7Capture(String entity, String fields, BeforeF7SelectEvent event) {
        String field = event.getProperty().getName();
        JSONObject form = Metadata.form(entity);
        JSONObject labels = form == null ? null : form.getJSONObject("labels");
        if (fields.contains("," + field + ",") && labels != null && labels.getString(field) != null) {
            event.getFormShowParameter().setCaption(labels.getString(field));
        }
    }
}
