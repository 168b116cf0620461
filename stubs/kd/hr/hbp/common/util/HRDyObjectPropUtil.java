// Stand-in for the HR base platform's record helper (vendor module).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The record's id, or null when there is no record. */
    public static Long getIdLongObject(DynamicObject record) {
        return record == null ? null : record.getLong("id");
    }
}
