// Stand-in for the position module's repository of position templates (vendor module).
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PositionTplRepository {

    private static final PositionTplRepository INSTANCE = new PositionTplRepository();

    public static PositionTplRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryPositionTplByIds(List<Long> ids) {
        return Store.load("hbpm_positiontpl", new QFilter("id", "in", ids).toArray(), null, 0);
    }

    /** The templates with the given fields (the fields they do not have are left out). */
    public DynamicObject[] queryPositionTplPosFieldById(List<Long> ids, Set<String> fields) {
        DynamicObject[] templates = queryPositionTplByIds(ids);
        for (int i = 0; i < templates.length; i++) {
            DynamicObject template = Store.newObject("hbpm_positiontpl");
            template.set("id", templates[i].getPkValue());
            for (String field : fields) {
                if (templates[i].keySet().contains(field)) {
                    template.set(field, templates[i].get(field));
                }
            }
            templates[i] = template;
        }
        return templates;
    }
}
