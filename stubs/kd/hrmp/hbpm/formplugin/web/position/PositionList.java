// Stand-in for the position module's position list plug-in (vendor module): a change of one of the
// query panel's fields (PositionHisEnum) keeps the panel's values in the page cache ("queryData",
// JSON: a record by its id) and refreshes the list.
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import host.Values;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.common.constants.PositionHisEnum;

public class PositionList extends HRDataBaseList {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        JSONObject query = new JSONObject();
        boolean queryField = false;
        for (PositionHisEnum field : PositionHisEnum.values()) {
            String key = field.getOperateName();
            queryField |= key.equals(e.getProperty().getName());
            query.put(key, Values.plain(getModel().getValue(key)));
        }
        if (queryField) {
            getPageCache().put("queryData", query.toJSONString());
            ((IListView) getView()).refresh();
        }
    }
}
