// Stand-in for the platform's operation service plug-in: the server-side part of an operation
// that the form metadata names ("opplugins"); it works on the operation's data and may hand
// variables back through the operation option.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    /** Stand-in only: the operation hands its option to the plug-in. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
