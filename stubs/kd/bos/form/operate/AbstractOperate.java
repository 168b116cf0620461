// Stand-in for the platform's operation of a form: its key and type, the source of
// beforeDoOperation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option = new OperateOption();

    protected AbstractOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
