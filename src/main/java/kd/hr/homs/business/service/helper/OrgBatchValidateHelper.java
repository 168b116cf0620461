/*
 * Builds, for each requested base data entity, the set of record ids that the given HR
 * business-unit organization may use. The filter for each entity comes from
 * BaseDataHelper.getBaseDataFilter, and the rows are read with queryOriginalCollection.
 */
package kd.hr.homs.business.service.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动的校验数据。
 */
public class OrgBatchValidateHelper {

    private OrgBatchValidateHelper() {
    }

    /**
     * 组织体系管理组织可使用的各基础资料的 id：基础资料 -> id 集合
     */
    public static Map<String, Set<Long>> getBaseDataIdsByHrOrgBuID(Collection<String> entityNames, long buOrgId) {
        Map<String, Set<Long>> ids = new HashMap<>();
        // Every entity name gets a key, with an empty set when nothing is usable. A name given
        // twice is queried again and overwrites its own key.
        for (String entityName : entityNames) {
            Set<Long> usable = new HashSet<>();
            QFilter filter = BaseDataHelper.getBaseDataFilter(entityName, buOrgId);
            for (DynamicObject record : new HRBaseServiceHelper(entityName).queryOriginalCollection("id", filter.toArray())) {
                usable.add(record.getLong("id"));
            }
            ids.put(entityName, usable);
        }
        return ids;
    }
}
