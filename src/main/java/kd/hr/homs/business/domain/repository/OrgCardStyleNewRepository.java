/*
 * Singleton access to the new card style entity (homs_cardstyle_new). It returns full data
 * entities with their entries, either by one id or by a list of ids, through one shared
 * HRBaseServiceHelper.
 */
package kd.hr.homs.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 新版卡片样式（homs_cardstyle_new）的仓储：按 id 取整条样式（含分录）。
 */
public class OrgCardStyleNewRepository {

    private static final OrgCardStyleNewRepository INSTANCE = new OrgCardStyleNewRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");

    private OrgCardStyleNewRepository() {
    }

    public static OrgCardStyleNewRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryByPk(String selectFields, Long id) {
        // Loads the whole record by id, entries included, not a subset of fields.
        return helper.queryOne(id);
    }

    public DynamicObject[] queryByPks(String selectFields, List<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }
}
