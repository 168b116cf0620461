/*
 * Copies every platform organization into the org difference tables, one difference row and one
 * structure row per platform org. Existing rows are loaded once and matched by org id, so a rerun
 * updates them instead of creating duplicates. Rows with no matching platform org are left as they
 * are.
 */
package kd.hr.homs.business.service.orgdifftemp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 同步平台（苍穹系统服务云）的行政组织到行政组织差异表（homs_orgdifftemp、homs_orgdiffstruct）。
 * 差异行政组织与平台组织同 id；新同步的组织已审核、未冻结、未启用，启用后在行政组织中维护。
 */
public class SynPlatform2HrHelper {

    private SynPlatform2HrHelper() {
    }

    /**
     * 同步平台行政组织
     *
     * @param synType 同步方式，行政组织差异列表传 0
     */
    public static void synTransfer(int synType) {
        HRBaseServiceHelper tempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("homs_orgdiffstruct");
        Map<Long, DynamicObject> temps = new HashMap<>();
        // Existing difference rows are indexed by id, which equals the platform org id; structure
        // rows are indexed by their adminorg id.
        for (DynamicObject temp : tempHelper.loadDynamicObjectArray(null)) {
            temps.put(temp.getLong("id"), temp);
        }
        Map<Long, DynamicObject> structs = new HashMap<>();
        for (DynamicObject struct : structHelper.loadDynamicObjectArray(null)) {
            structs.put(struct.getLong("adminorg.id"), struct);
        }
        DynamicObject[] platformOrgs = new HRBaseServiceHelper("bos_org").loadDynamicObjectArray(null);
        DynamicObject[] newTemps = new DynamicObject[platformOrgs.length];
        DynamicObject[] newStructs = new DynamicObject[platformOrgs.length];
        for (int i = 0; i < platformOrgs.length; i++) {
            DynamicObject org = platformOrgs[i];
            long orgId = org.getLong("id");
            long parentId = org.getLong("parent.id");
            DynamicObject temp = temps.get(orgId);
            // Status, freeze and enable values are set only on new rows, so a rerun keeps any
            // later changes to them. Number, name and parent are refreshed on every run.
            if (temp == null) {
                temp = tempHelper.generateEmptyDynamicObject();
                temp.set("id", orgId);
                temp.set("status", "C");
                temp.set("isfreeze", "0");
                temp.set("enable", "0");
            }
            temp.set("number", org.get("number"));
            temp.set("name", org.get("name"));
            temp.set("parentorg", parentId);
            newTemps[i] = temp;
            DynamicObject struct = structs.get(orgId);
            if (struct == null) {
                struct = structHelper.generateEmptyDynamicObject();
                struct.set("adminorg", orgId);
            }
            struct.set("parentorg", parentId);
            newStructs[i] = struct;
        }
        // Both arrays hold one entry per platform org, at the same index; difference rows are
        // saved before structure rows.
        tempHelper.save(newTemps);
        structHelper.save(newStructs);
    }
}
