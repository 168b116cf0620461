// Stand-in for the platform's operation service: runs an operation on records outside a form.
// "save" stores each record that has every field of the "mustinput" list (forms.json) of the
// entity whose table holds it, and reports the others; any other operation does nothing.
package kd.bos.service.operation;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            return result;
        }
        for (DynamicObject record : dataEntities) {
            String entity = record.getDataEntityType().getName();
            String missing = missingField(entity, record);
            if (missing != null) {
                result.setSuccess(false);
                String label = record.getDataEntityType().getProperty(missing).getDisplayName().getLocaleValue();
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(record.getPkValue(), "请填写“" + label + "”。"));
                continue;
            }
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
