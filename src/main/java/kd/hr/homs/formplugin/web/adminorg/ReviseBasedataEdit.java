/*
 * After data binding, switches the edit form to view-only when the record's issyspreset flag is
 * true; other records keep the status the form opened in.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 基础资料编辑界面插件，系统预置数据以查看状态展示
 */
public class ReviseBasedataEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject basedataEntity = this.getView().getModel().getDataEntity();
        Boolean issyspreset = basedataEntity.getBoolean("issyspreset");
        // The cast requires the form to be a bill view.
        if(issyspreset){
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }
}
