// Stand-in for the platform's operation service: runs an operation on records outside a form.
// "save" stores each record; any other operation does nothing.
package kd.bos.service.operation;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (DynamicObject record : dataEntities) {
                long id = Store.save(record);
                result.getSuccessPkIds().add(id);
                Host.print("saved " + record.getDataEntityType().getName() + " " + id);
            }
        }
        return result;
    }
}
