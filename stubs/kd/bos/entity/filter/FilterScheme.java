// Stand-in for the platform's saved filter scheme of a user on a form (records of the stand-in
// entity bos_filterscheme: formid, userid, schemename, isdefault, scheme). Its scheme text is the
// condition of its first row's field: the charts keep their whole query there as JSON.
package kd.bos.entity.filter;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String schemeName;
    private boolean isDefault;
    private String scheme;

    public FilterScheme() {
    }

    /** Stand-in only: the scheme of a stored bos_filterscheme record. */
    public FilterScheme(DynamicObject record) {
        this.id = record.getString("id");
        this.schemeName = record.getString("schemename");
        this.isDefault = record.getBoolean("isdefault");
        Object stored = record.get("scheme");
        JSONArray rows = stored instanceof String ? JSON.parseArray((String) stored) : (JSONArray) JSON.toJSON(stored);
        JSONObject first = rows == null || rows.isEmpty() ? null : rows.getJSONObject(0);
        JSONArray fields = first == null ? null : first.getJSONArray("FieldName");
        this.scheme = fields == null || fields.isEmpty() ? null : fields.getString(0);
    }

    public String getId() {
        return id;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getScheme() {
        return scheme;
    }
}
