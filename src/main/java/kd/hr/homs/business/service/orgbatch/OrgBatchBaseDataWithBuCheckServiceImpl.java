/*
 * Holds two static lookup tables keyed by the same three field names of batch organization
 * changes: the default display name of each field and the resource key used to localize it. The
 * maps are filled once in the static block, and both must keep the same key set for a field's name
 * and resource to be found together.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量组织变动：受体系管理组织控制的基础资料字段，及其名称与资源编码。
 */
public class OrgBatchBaseDataWithBuCheckServiceImpl {

    /**
     * Field key -> default Chinese display name.
     */
    public static final Map<String, String> descriptionMap = new HashMap<>();

    /**
     * Field key -> resource id for the localized name of the same field.
     */
    public static final Map<String, String> resourceMap = new HashMap<>();

    static {
        descriptionMap.put("adminorgtype", "行政组织类型");
        descriptionMap.put("changescene", "变动场景");
        descriptionMap.put("changereason", "变动原因");
        resourceMap.put("adminorgtype", "OrgBatchBaseDataWithBuCheckServiceImpl_0");
        resourceMap.put("changescene", "OrgBatchBaseDataWithBuCheckServiceImpl_1");
        resourceMap.put("changereason", "OrgBatchBaseDataWithBuCheckServiceImpl_2");
    }
}
