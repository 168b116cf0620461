// Stand-in for the HR base platform's base-data edit plug-in (vendor module): the platform's form
// plug-in. A form opened with the custom params "customHREntityNumber" and "currentObjectPKId"
// shows that record: each field of the form takes the record's value of the same name, or of the
// property the form's metadata binds it to ("binds": field -> property).
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object entity = parameter.getCustomParam("customHREntityNumber");
        Object pk = parameter.getCustomParam("currentObjectPKId");
        DynamicObject record = entity == null || pk == null ? null : Store.loadReference(entity.toString(), pk);
        if (record == null) {
            return;
        }
        JSONObject form = Metadata.form(getView().getEntityId());
        JSONObject binds = form == null || form.getJSONObject("binds") == null ? new JSONObject() : form.getJSONObject("binds");
        getModel().beginInit();
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            String source = binds.containsKey(property.getName()) ? binds.getString(property.getName()) : property.getName();
            if (!"id".equals(source) && record.containsProperty(source)) {
                Object value = record.get(source);
                getModel().setValue(property.getName(), property instanceof TextProp && !(property instanceof MuliLangTextProp)
                        && value instanceof LocaleString
                        ? ((LocaleString) value).getLocaleValue() : value);
            }
        }
        getModel().endInit();
    }
}
