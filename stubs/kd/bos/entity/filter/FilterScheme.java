// Stand-in for the platform's saved filter scheme of a user on a form: its id, name, whether it
// is the user's default, and its rows as JSON text. The stand-in store keeps schemes as records
// of "bos_filterscheme" (formid, schemename, userid, isdefault, scheme).
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bos_filterscheme";

    private final String id;
    private final String schemeName;
    private final boolean isDefault;
    private final String scheme;

    public FilterScheme(DynamicObject record) {
        this.id = record.getString("id");
        this.schemeName = record.getString("schemename");
        this.isDefault = record.getBoolean("isdefault");
        this.scheme = record.getString("scheme");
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

    /** The scheme's rows: [{"FieldName": [...], "Compare": [...], "Value": [...]}, ...]. */
    public String getScheme() {
        return scheme;
    }
}
