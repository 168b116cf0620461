// Stand-in for the platform's form operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    private final OperateOption option = new OperateOption();

    public FormOperate(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }

    public OperateOption getOption() {
        return option;
    }
}
