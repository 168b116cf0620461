// Stand-in for the platform's view of a base-data form: a form view over one stored record.
package kd.bos.mvc.base;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BaseView extends FormView {

    public BaseView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
