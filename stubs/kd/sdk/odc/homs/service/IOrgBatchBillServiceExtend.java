// Stand-in for the org service SDK's extension point of the batch org change bill (vendor
// module): what an extension may add to the import.
package kd.sdk.odc.homs.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOrgBatchBillServiceExtend {

    /** Base-data entity -> the fields to select when the import looks it up. */
    Map<String, String> importBaseDataSelectField();

    /** Sheet entity -> the extension's parameters. */
    Map<String, Map<String, Object>> getBatchBillExtendParam();

    /** Completes the imported records of the sheets the extension names before they are saved. */
    void importCompleteOpEntityForExt(List<DynamicObject> opEntities, Map<String, Object> customParams);
}
