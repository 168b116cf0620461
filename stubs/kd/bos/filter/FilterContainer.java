// Stand-in for the platform's filter panel of a list; a tip added to it is shown. It also keeps
// the user's filter schemes (records of bos_filterscheme): save, delete, set as default.
package kd.bos.filter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import host.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private static final String SCHEMES = "bos_filterscheme";

    public void addTips(Tips tips) {
        Host.print("tips " + getKey() + ": " + tips.getContent());
    }

    /** Saves {schemeName, entryEntity, scheme: rows, id?}; a new scheme's id is put in the map. */
    public void saveScheme(Map<String, Object> scheme) {
        Object id = scheme.get("id");
        DynamicObject record = id == null ? null : Store.loadReference(SCHEMES, id);
        if (record == null) {
            record = Store.newObject(SCHEMES);
            record.set("formid", scheme.get("entryEntity"));
            record.set("userid", RequestContext.get().getCurrUserId());
            record.set("isdefault", "0");
        }
        record.set("schemename", scheme.get("schemeName"));
        record.set("scheme", JSON.toJSONString(scheme.get("scheme")));
        long saved = Store.save(record);
        scheme.put("id", String.valueOf(saved));
        Host.print("saved " + SCHEMES + " " + saved);
    }

    public void deleteScheme(String schemeId) {
        if (schemeId != null && Store.delete(SCHEMES, Values.toLong(schemeId))) {
            Host.print("deleted " + SCHEMES + " " + schemeId);
        }
    }

    /** Marks the scheme default (the user's other schemes of its form lose the mark) or not. */
    public void setDefaultScheme(String schemeId, Boolean isDefault) {
        DynamicObject record = Store.loadReference(SCHEMES, Values.toLong(schemeId));
        if (record == null) {
            return;
        }
        if (Boolean.TRUE.equals(isDefault)) {
            QFilter mine = new QFilter("formid", "=", record.getString("formid"))
                    .and("userid", "=", record.getLong("userid")).and("isdefault", "=", "1");
            for (DynamicObject other : Store.load(SCHEMES, mine.toArray(), null, 0)) {
                other.set("isdefault", "0");
                Store.save(other);
            }
        }
        record.set("isdefault", Boolean.TRUE.equals(isDefault) ? "1" : "0");
        Store.save(record);
    }
}
