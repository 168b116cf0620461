/*
 * Each method either returns Collections.emptyMap or does nothing, so the bill behaves as if no
 * extension were installed.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * 批量组织变动单的默认扩展：不加字段、不加参数、不改导入数据。
 */
public class DefaultOrgBatchBillServiceExtend implements IOrgBatchBillServiceExtend {

    @Override
    public Map<String, String> importBaseDataSelectField() {
        // The empty map is immutable; callers that want to add entries need their own copy.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Map<String, Object>> getBatchBillExtendParam() {
        return Collections.emptyMap();
    }

    @Override
    public void importCompleteOpEntityForExt(List<DynamicObject> opEntities, Map<String, Object> customParams) {
    }
}
