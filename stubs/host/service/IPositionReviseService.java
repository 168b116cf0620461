// Stand-in for the position module's revise service (vendor module): saving a revised version of
// a position. The revise form's record names the version in "hisnewversion"; the version takes the
// record's values of the fields both have (its identity and status stay), and the position's
// current record takes a changed first effective date. The record then carries the version's id,
// and "isadd" false: the version was replaced, none was added.
package host.service;

import java.util.Arrays;
import java.util.List;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class IPositionReviseService {

    private static final String POSITION = "hbpm_positionhr";
    private static final List<String> KEPT = Arrays.asList("id", "boid", "sourcevid", "iscurrentversion", "datastatus",
            "bsled", "initstatus", "createmode");

    public void revise(DynamicObject bill) {
        long versionId = bill.getLong("hisnewversion");
        DynamicObject version = Store.loadReference(POSITION, versionId);
        if (version == null) {
            Host.print("error: 岗位版本不存在。");
            return;
        }
        for (String field : bill.keySet()) {
            if (!KEPT.contains(field) && version.containsProperty(field)) {
                version.set(field, bill.get(field));
            }
        }
        Store.save(version);
        Host.print("saved " + POSITION + " " + versionId);
        DynamicObject current = Store.loadReference(POSITION, version.getLong("boid"));
        if (current != null && current.getLong("id") != versionId && bill.getDate("firstbsed") != null) {
            current.set("firstbsed", bill.getDate("firstbsed"));
            Store.save(current);
        }
        bill.set("id", versionId);
        bill.set("isadd", false);
    }
}
