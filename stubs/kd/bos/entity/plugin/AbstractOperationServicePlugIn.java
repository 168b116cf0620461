// Stand-in for the platform's operation service plug-in: the server-side plug-in of an operation
// that forms.json "opplugins" names; it runs before the operation stores the data.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
