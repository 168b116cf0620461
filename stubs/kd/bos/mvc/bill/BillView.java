// Stand-in for the platform's view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;

public class BillView extends BaseView {

    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
