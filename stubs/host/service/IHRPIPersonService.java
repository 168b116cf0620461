// Stand-in for the HR person service (hrpi) of the vendor's other modules: the people on duty
// in an admin org are the persons of its hrpi_empposorgrel records (adminorg = the org's boid).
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
        QFilter filter = new QFilter("adminorg", "in", orgBoIds);
        for (DynamicObject relation : Store.load("hrpi_empposorgrel", filter.toArray(), "id", 0)) {
            names.computeIfAbsent(relation.getLong("adminorg"), k -> new ArrayList<>()).add(relation.getString("person.name"));
        }
        return names;
    }
}
