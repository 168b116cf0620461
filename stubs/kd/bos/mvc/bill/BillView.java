// Stand-in for the platform's view of a bill form: a new bill takes its bill number ("billno")
// from the code rule of its entity, when there is one.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class BillView extends BaseView {

    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    protected void createNewData() {
        super.createNewData();
        DynamicObject bill = getModel().getDataEntity();
        String entity = getModel().getDataEntityType().getName();
        if (bill.getDataEntityType().getProperty("billno") != null && CodeRuleServiceHelper.isExist(entity, bill, null)) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, null));
        }
    }
}
