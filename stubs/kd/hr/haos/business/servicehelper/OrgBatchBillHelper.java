// Stand-in for the HR org service's org-change bill helper (vendor module): the long name of an
// org is the names from the root down to the org, joined by "_", as the current records hold
// their parents (the stand-in keeps no older structure, so the date is not used).
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrgBatchBillHelper {

    private static final String ENTITY = "haos_adminorgdetail";

    private OrgBatchBillHelper() {
    }

    /** The long name of the org of this record (current or version id), or null. */
    public static String getOrgLongName(Long id, Date date, String structId) {
        DynamicObject record = id == null ? null : Store.loadReference(ENTITY, id);
        if (record == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        DynamicObject org = Store.loadReference(ENTITY, record.getLong("boid"));
        while (org != null && names.size() < 100) {
            names.add(org.getString("name"));
            long parent = org.getLong("parentorg.id");
            org = parent == 0L ? null : Store.loadReference(ENTITY, parent);
        }
        Collections.reverse(names);
        return String.join("_", names);
    }

    public static Map<Long, String> getOrgLongName(Set<Long> ids, Date date, String structId) {
        Map<Long, String> names = new HashMap<>();
        for (Long id : ids) {
            String name = getOrgLongName(id, date, structId);
            if (name != null) {
                names.put(id, name);
            }
        }
        return names;
    }
}
