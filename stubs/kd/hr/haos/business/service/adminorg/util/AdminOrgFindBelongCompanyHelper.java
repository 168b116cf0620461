// Stand-in for the HR org service's belong-company finder (vendor module): an org belongs to the
// nearest company or group up its parents (itself when it is one); orgs being added or changed
// are taken from the models, the others from haos_adminorgdetail.
package kd.hr.haos.business.service.adminorg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.adminorg.FindBelongCompanyModel;

public final class AdminOrgFindBelongCompanyHelper {

    private AdminOrgFindBelongCompanyHelper() {
    }

    private static boolean isCompanyOrGroup(long typeStdId) {
        return typeStdId == 1010L || typeStdId == 1020L;
    }

    public static boolean isCompanyOrGroup(DynamicObject org) {
        return isCompanyOrGroup(org.getLong("adminorgtype.adminorgtypestd.id"));
    }

    public static Map<Long, Long> findBelongCompanyMap(List<FindBelongCompanyModel> adds,
            List<FindBelongCompanyModel> changes) {
        Map<Long, FindBelongCompanyModel> models = new HashMap<>();
        List<FindBelongCompanyModel> all = new ArrayList<>(adds);
        all.addAll(changes);
        all.forEach(model -> models.put(model.getId(), model));
        Map<Long, Long> belong = new HashMap<>();
        for (FindBelongCompanyModel model : all) {
            long orgId = model.getId();
            for (int depth = 0; orgId != 0L && depth < 100; depth++) {
                FindBelongCompanyModel known = models.get(orgId);
                DynamicObject stored = known == null ? Store.loadReference("haos_adminorgdetail", orgId) : null;
                long typeStdId = known != null ? known.getTypeStdId()
                        : stored == null ? 0L : stored.getLong("adminorgtype.adminorgtypestd.id");
                if (isCompanyOrGroup(typeStdId)) {
                    belong.put(model.getId(), orgId);
                    break;
                }
                orgId = known != null ? known.getParentId() : stored == null ? 0L : stored.getLong("parentorg.id");
            }
        }
        return belong;
    }
}
