// Stand-in for the platform's filter panel of a list; a tip added to it is shown. It also saves,
// deletes and marks as default the user's filter schemes (records of "bos_filterscheme").
package kd.bos.filter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    public void addTips(Tips tips) {
        Host.print("tips " + getKey() + ": " + tips.getContent());
    }

    /** Saves {schemeName, entryEntity, scheme[, id]}; a new scheme's id is written back into the map. */
    public void saveScheme(Map<String, Object> schemeMap) {
        Object id = schemeMap.get("id");
        DynamicObject record = id == null ? null : Store.loadReference(FilterScheme.ENTITY, id);
        if (record == null) {
            record = Store.newObject(FilterScheme.ENTITY);
            record.set("formid", schemeMap.get("entryEntity"));
            record.set("userid", RequestContext.get().getCurrUserId());
            record.set("isdefault", "0");
        }
        record.set("schemename", schemeMap.get("schemeName"));
        record.set("scheme", JSON.toJSONString(schemeMap.get("scheme")));
        schemeMap.put("id", String.valueOf(Store.save(record)));
    }

    public void deleteScheme(String schemeId) {
        Store.delete(FilterScheme.ENTITY, schemeId);
    }

    /** Marks the scheme as the user's default of its form (the others of that form no longer are), or unmarks it. */
    public void setDefaultScheme(String schemeId, boolean isDefault) {
        DynamicObject scheme = Store.loadReference(FilterScheme.ENTITY, schemeId);
        if (scheme == null) {
            return;
        }
        if (isDefault) {
            QFilter sameForm = new QFilter("formid", "=", scheme.getString("formid"))
                    .and("userid", "=", scheme.getLong("userid")).and("isdefault", "=", "1");
            for (DynamicObject other : Store.load(FilterScheme.ENTITY, new QFilter[] {sameForm}, null, 0)) {
                other.set("isdefault", "0");
                Store.save(other);
            }
        }
        scheme.set("isdefault", isDefault ? "1" : "0");
        Store.save(scheme);
    }
}
