// Stand-in for the platform's view of a base-data form: a form view over one stored record; a
// change of its bill status is shown.
package kd.bos.mvc.base;

import host.Host;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BaseView extends FormView implements IBillView {

    public BaseView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
        Host.print("status " + parameter.getFormId() + ": " + status);
    }
}
