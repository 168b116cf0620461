// Stand-in for the HR org service's batch-bill helper (vendor module): an admin org's long name,
// the names from the root down to the org joined by "_".
package kd.hr.haos.business.servicehelper;

import java.util.Date;
import java.util.LinkedList;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrgBatchBillHelper {

    private OrgBatchBillHelper() {
    }

    public static String getOrgLongName(Long orgId, Date date, String structId) {
        LinkedList<String> names = new LinkedList<>();
        DynamicObject org = orgId == null ? null : Store.loadReference("haos_adminorgdetail", orgId);
        while (org != null && names.size() < 100) {
            names.addFirst(org.getString("name"));
            org = org.getDynamicObject("parentorg");
        }
        return names.isEmpty() ? null : String.join("_", names);
    }
}
