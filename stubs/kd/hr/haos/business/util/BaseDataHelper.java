// Stand-in for the HR org service's base-data control helper (vendor module): a base-data record
// is usable by the org that created it ("createorg"), and by every org when it has none; an admin
// org (haos_adminorgdetail) belongs to the business unit in its "org".
package kd.hr.haos.business.util;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class BaseDataHelper {

    private BaseDataHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getAdminOrgBaseDataFilter(entity, Collections.singletonList(orgId));
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds) {
        return getAdminOrgBaseDataFilter(entity, orgIds);
    }

    public static QFilter getAdminOrgBaseDataFilter(String entity, List<Long> orgIds) {
        if ("haos_adminorgdetail".equals(entity)) {
            return new QFilter("org", "in", orgIds);
        }
        return new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null", null));
    }
}
