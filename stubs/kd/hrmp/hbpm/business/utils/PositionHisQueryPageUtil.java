// Stand-in for the position module's history view helper (vendor module): a reference (admin org,
// parent position) is replaced by the version of the referenced record that was valid on a day,
// found by the record's boid and its bsed/bsled.
package kd.hrmp.hbpm.business.utils;

import java.util.Date;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class PositionHisQueryPageUtil {

    private PositionHisQueryPageUtil() {
    }

    /** The comma-separated fields of the form's record, as of the day. */
    public static void positionHisFieldFill(String fields, IDataModel model, Date date) {
        if (fields == null || date == null) {
            return;
        }
        for (String field : fields.split(",")) {
            fill(model.getDataEntity(), field.trim(), date);
        }
    }

    /** The field of each list row, as of the day. */
    public static void batchPositionHisList(String field, DynamicObjectCollection rows, Date date) {
        if (date == null) {
            return;
        }
        for (DynamicObject row : rows) {
            fill(row, field, date);
        }
    }

    private static void fill(DynamicObject record, String field, Date date) {
        DynamicObject ref = record.getDynamicObject(field);
        if (ref == null) {
            return;
        }
        long boid = ref.getLong("boid") == 0L ? ref.getLong("id") : ref.getLong("boid");
        Date day = HRDateTimeUtils.truncateDate(date);
        QFilter filter = new QFilter("boid", "=", boid).and(new QFilter("bsed", "<=", day))
                .and(new QFilter("bsled", ">=", day));
        DynamicObject[] versions = Store.load(ref.getDataEntityType().getName(), filter.toArray(), "bsed desc", 1);
        if (versions.length > 0) {
            record.set(field, versions[0]);
        }
    }
}
