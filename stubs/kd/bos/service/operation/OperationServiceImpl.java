// Stand-in for the platform's operation service: runs an operation on records (of one entity)
// outside a form. "save" refuses the records that leave a field of the "mustinput" lists
// (forms.json) of their entity and of the entity whose table holds them empty (a form's save checks
// the same, with the fields its code made must-input), runs the entity's operation plug-ins
// ("opplugins") on the others and stores them; any other operation does nothing.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
            String missing = mustInputMessage(record, Collections.emptyMap());
            if (missing != null) {
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(record.getPkValue(), missing));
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

    /**
     * The message for the first must-input field that the record leaves empty (or 0), or null: the
     * fields of the "mustinput" lists (forms.json) of the entity whose table holds the record and of
     * the record's own entity, and those a form's code set at run time (field -> must-input; false
     * drops a listed field). A save in a form checks the same.
     */
    public static String mustInputMessage(DynamicObject record, Map<String, Boolean> runTime) {
        String entity = record.getDataEntityType().getName();
        Set<String> fields = new LinkedHashSet<>();
        for (String form : Arrays.asList(Metadata.table(entity), entity)) {
            JSONArray listed = Metadata.form(form) == null ? null : Metadata.form(form).getJSONArray("mustinput");
            if (listed != null) {
                listed.forEach(field -> fields.add((String) field));
            }
        }
        runTime.forEach((field, mustInput) -> {
            if (mustInput) {
                fields.add(field);
            } else {
                fields.remove(field);
            }
        });
        for (String field : fields) {
            DynamicProperty property = record.getDataEntityType().getProperty(field);
            Object value = property == null ? null : Values.plain(record.get(field));
            String text = Values.toStr(value);
            if (property != null && (text == null || text.isEmpty() || value instanceof Number && Values.toLong(value) == 0L)) {
                return "请填写“" + property.getDisplayName().getLocaleValue() + "”。";
            }
        }
        return null;
    }
}
