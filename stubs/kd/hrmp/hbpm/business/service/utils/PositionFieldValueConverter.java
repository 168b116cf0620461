// Stand-in for the position module's converter of a position version into a position bill
// (vendor module): every value of the version that the bill's record also has, but its id, is
// loaded into the form's record as it is, without counting as a change.
package kd.hrmp.hbpm.business.service.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class PositionFieldValueConverter {

    public void assembleHistoryDynamicObjectToDataModel(IDataModel model, DynamicObject version) {
        DynamicObject bill = model.getDataEntity();
        for (String field : version.keySet()) {
            if (!"id".equals(field) && model.getDataEntityType().getProperty(field) != null) {
                bill.set(field, version.get(field));
            }
        }
    }
}
