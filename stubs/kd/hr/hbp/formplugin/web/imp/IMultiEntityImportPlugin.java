// Stand-in for the HR base platform's multi-sheet import (vendor module): what the import page
// (hrcs_multientityimptstart) calls on the op plug-in that its "oppluginPath" names. The page
// hands the rows of each sheet in batches, then says that the last batch was handed.
package kd.hr.hbp.formplugin.web.imp;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

public interface IMultiEntityImportPlugin {

    /** One batch of rows of a sheet; loggers by sheet; the page's "customParams". */
    void importBatch(MultiEntityQueryConfig config, String sheet, List<ImportBillData> rows,
            Map<String, ImportLogger> loggers, Map<String, Object> customParams);

    /** After the last batch. */
    void afterImport(MultiEntityQueryConfig config, Map<String, ImportLogger> loggers,
            Map<String, Object> customParams);
}
