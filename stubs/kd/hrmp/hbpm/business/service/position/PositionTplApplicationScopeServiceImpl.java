// Stand-in for the position module's service of where position templates apply (vendor module):
// an enabled template applies to the admin orgs it lists ("applyadminorg") and to the orgs below
// them, found by the structure long number (org numbers joined by "!").
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {

    @Override
    public List<Long> queryApplicationScope(long adminOrgId, String structLongNumber) {
        List<Long> templates = new ArrayList<>();
        for (DynamicObject template : Store.load("hbpm_positiontpl", new QFilter("enable", "=", "1").toArray(), "number", 0)) {
            for (DynamicObject row : template.getDynamicObjectCollection("applyadminorg")) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                String path = org == null ? null : org.getString("structlongnumber");
                if (org != null && (org.getLong("id") == adminOrgId || structLongNumber != null && path != null
                        && (structLongNumber.equals(path) || structLongNumber.startsWith(path + "!")))) {
                    templates.add(template.getLong("id"));
                    break;
                }
            }
        }
        return templates;
    }
}
