// Stand-in for the platform's form operation.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }
}
