// Stand-in for the platform's operation that does nothing itself (type "donothing"): the form's
// plug-ins and the operation's service plug-ins do its work.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }
}
