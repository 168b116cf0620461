// Stand-in for the HR person service (hrpi) of the vendor's other modules: the people on duty
// in an admin org are the hrpi_empposorgrel records {adminorg (boid), name, businessstatus "1"}.
package host.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHRPIPersonService {

    public Map<Long, List<String>> getOnDutyPersonNames(Set<Long> orgBoIds) {
        Map<Long, List<String>> names = new HashMap<>();
        QFilter filter = new QFilter("adminorg", "in", orgBoIds).and("businessstatus", "=", "1");
        for (DynamicObject relation : Store.load("hrpi_empposorgrel", filter.toArray(), "id", 0)) {
            names.computeIfAbsent(relation.getLong("adminorg"), k -> new ArrayList<>()).add(relation.getString("name"));
        }
        return names;
    }
}
