// Stand-in for the HR person service (hrpi) of the vendor's other modules: the employees of admin
// orgs by position, from the "hrpi_empposorgrel" records (adminorg, person -> hrpi_person,
// postype -> hbss_postype, depemp, isprimary).
package host.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHRPIDepempService {

    /** {sign: "adminorg", signList: [org ids]} -> {success, data: {org id: [{hrpi_person, hrpi_empposorgrel}]}}. */
    public Map<String, Object> listEmpOrgRelByPos(Map<String, Object> param) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Object orgId : Values.toList(param.get("signList"))) {
            List<Map<String, Object>> relations = new ArrayList<>();
            for (DynamicObject relation : Store.load("hrpi_empposorgrel",
                    new QFilter("adminorg", "=", Values.toLong(orgId)).toArray(), "id", 0)) {
                Map<String, Object> person = new HashMap<>();
                person.put("name", relation.getString("person.name"));
                person.put("number", relation.getString("person.number"));
                person.put("headsculpture", relation.getString("person.headsculpture"));
                Map<String, Object> position = new HashMap<>();
                position.put("postype_id", relation.getLong("postype.id"));
                position.put("postype", relation.getString("postype.name"));
                position.put("depemp_id", relation.getLong("depemp"));
                position.put("isprimary", relation.getString("isprimary"));
                Map<String, Object> row = new HashMap<>();
                row.put("hrpi_person", person);
                row.put("hrpi_empposorgrel", position);
                relations.add(row);
            }
            data.put(String.valueOf(Values.toLong(orgId)), relations);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
