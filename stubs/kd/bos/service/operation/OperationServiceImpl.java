// Stand-in for the platform's operation service: runs an operation on records (of one entity)
// outside a form. "save" refuses the records that leave a field of the "mustinput" list
// (forms.json) of the entity whose table holds them empty, runs the entity's operation plug-ins
// ("opplugins") on the others and stores them; any other operation does nothing.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            return result;
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject record : dataEntities) {
            String missing = missingField(record.getDataEntityType().getName(), record);
            if (missing != null) {
                result.setSuccess(false);
                String label = record.getDataEntityType().getProperty(missing).getDisplayName().getLocaleValue();
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(record.getPkValue(), "请填写“" + label + "”。"));
            } else {
                valid.add(record);
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        // The entity's operation plug-ins begin the transaction of the records that passed.
        String entity = valid.get(0).getDataEntityType().getName();
        for (String name : Metadata.operationPlugins(entity, operationKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
                        .getDeclaredConstructor().newInstance();
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey,
                        valid.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        for (DynamicObject record : valid) {
            long id = Store.save(record);
            result.getSuccessPkIds().add(id);
            Host.print("saved " + entity + " " + id);
        }
        return result;
    }

    /** The first must-input field of the entity that the record leaves empty (or 0), or null. */
    private static String missingField(String entity, DynamicObject record) {
        String table = Metadata.table(entity);
        JSONArray mustInput = Metadata.form(table) == null ? null : Metadata.form(table).getJSONArray("mustinput");
        if (mustInput != null) {
            for (Object field : mustInput) {
                Object value = Values.plain(record.get((String) field));
                String text = Values.toStr(value);
                if (text == null || text.isEmpty() || value instanceof Number && Values.toLong(value) == 0L) {
                    return (String) field;
                }
            }
        }
        return null;
    }
}
