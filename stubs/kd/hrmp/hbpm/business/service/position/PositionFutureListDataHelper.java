// Stand-in for the position module's helper of the pending-version list (vendor module): a
// version that failed to take effect shows so in its status column.
package kd.hrmp.hbpm.business.service.position;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;

public final class PositionFutureListDataHelper {

    private PositionFutureListDataHelper() {
    }

    public static void packageData(PackageDataEvent event, Map<Long, DynamicObject> failDataMap) {
        String column = ((AbstractColumnDesc) event.getSource()).getKey();
        if ("datastatus".equals(column) && failDataMap.containsKey(event.getRowData().getLong("id"))) {
            event.setFormatValue("生效失败");
        }
    }
}
