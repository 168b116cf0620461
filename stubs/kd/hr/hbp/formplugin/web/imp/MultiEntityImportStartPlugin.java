// Stand-in for the HR common service's multi-sheet import page hrcs_multientityimptstart (vendor
// module). The user names a file of rows ("importfile": a JSON array of
// {"rownum": n, "data": {sheet entity: {field: value}}}) and clicks "btnok". The page takes the
// import template of "BillFormId" (an hrcs_multientitytmpl record: number, billformid, entities =
// the sheets' main entities in order), loads the op plug-in named in "oppluginPath", hands it the
// rows of each sheet in batches, prints each row's logged messages ("row SHEET ROWNUM: message")
// and the count of rows imported, and closes.
package kd.hr.hbp.formplugin.web.imp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MultiEntityImportStartPlugin extends AbstractFormPlugin {

    private static final int BATCH_SIZE = 20;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String file = (String) getModel().getValue("importfile");
        if (file == null) {
            getView().showTipNotification("请选择要导入的文件。");
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        MultiEntityQueryConfig config = template(parameter.getCustomParam("BillFormId"));
        if (config == null) {
            getView().showErrorNotification("没有导入模板。");
            return;
        }
        JSONArray rows;
        try {
            rows = JSON.parseArray(new String(Files.readAllBytes(Host.resolve(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            getView().showErrorNotification("cannot read " + file);
            return;
        }
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        Map<String, List<ImportBillData>> sheetRows = new LinkedHashMap<>();
        config.getSheets().keySet().forEach(sheet -> {
            loggers.put(sheet, new ImportLogger());
            sheetRows.put(sheet, new ArrayList<>());
        });
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            int rownum = row.getIntValue("rownum");
            String sheet = row.getJSONObject("data").keySet().stream().filter(sheetRows::containsKey).findFirst()
                    .orElse(null);
            if (sheet == null) {
                Host.print("row " + rownum + ": 不是导入模板中的数据");
            } else {
                sheetRows.get(sheet).add(new ImportBillData(row, rownum, rownum));
            }
        }
        IMultiEntityImportPlugin plugin = plugin(parameter.getCustomParam("oppluginPath"));
        Map<String, Object> customParams = parameter.getCustomParam("customParams");
        sheetRows.forEach((sheet, data) -> {
            for (int start = 0; start < data.size(); start += BATCH_SIZE) {
                List<ImportBillData> batch = data.subList(start, Math.min(data.size(), start + BATCH_SIZE));
                plugin.importBatch(config, sheet, new ArrayList<>(batch), loggers, customParams);
            }
        });
        plugin.afterImport(config, loggers, customParams);
        int imported = 0;
        for (Map.Entry<String, ImportLogger> logger : loggers.entrySet()) {
            logger.getValue().getLogCache().forEach((rownum, logs) -> logs.forEach(
                    log -> Host.print("row " + logger.getKey() + " " + rownum + ": " + log.msg)));
            imported += logger.getValue().getDelRows().size();
        }
        int total = sheetRows.values().stream().mapToInt(List::size).sum();
        Host.print("imported " + imported + " of " + total + " rows");
        getView().close();
    }

    /** The template of the form: its sheets, each with its main entity only. */
    private static MultiEntityQueryConfig template(String billFormId) {
        QFilter filter = new QFilter("billformid", "=", billFormId);
        List<DynamicObject> found = QueryServiceHelper.query("hrcs_multientitytmpl", "number,entities",
                new QFilter[] {filter});
        if (found.isEmpty()) {
            return null;
        }
        MultiEntityQueryConfig config = new MultiEntityQueryConfig(found.get(0).getString("number"), "save");
        for (String sheet : found.get(0).getString("entities").split(",")) {
            config.getSheets().put(sheet, Collections.singletonList(new ImportEntity(sheet, true, false, null)));
        }
        return config;
    }

    private static IMultiEntityImportPlugin plugin(String className) {
        try {
            return (IMultiEntityImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create op plug-in " + className, e);
        }
    }
}
