// Part of the stand-in host: the platform's print preview. A form's metadata names its print
// template ("print"); the template's metadata names its print plug-ins and the columns it prints.
// The plug-ins get beforeLoadData with the main data source (the record by id), loadCustomData with
// a custom data source of those columns, and beforeExport with the file name; the host prints one
// line: the file name and each row's columns.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeExportEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public final class Print {

    private Print() {
    }

    public static void preview(String formId, Object pk) {
        JSONObject form = Metadata.form(formId);
        String templateId = form == null ? null : form.getString("print");
        JSONObject template = Metadata.form(templateId);
        if (template == null) {
            Host.print("error: " + formId + " has no print template");
            return;
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String name : Metadata.plugins(templateId, false)) {
            try {
                plugins.add((AbstractPrintPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create print plug-in " + name, e);
            }
        }
        BeforeLoadDataEvent beforeLoad = new BeforeLoadDataEvent(new MainDataSource(new QFilter("id", "=", pk)));
        plugins.forEach(p -> p.beforeLoadData(beforeLoad));
        List<String> columns = template.getJSONArray("columns").toJavaList(String.class);
        CustomDataLoadEvent load = new CustomDataLoadEvent(new CustomDataSource(null, columns));
        plugins.forEach(p -> p.loadCustomData(load));
        BeforeExportEvent export = new BeforeExportEvent(templateId);
        plugins.forEach(p -> p.beforeExport(export));
        List<String> rows = new ArrayList<>();
        for (DataRowSet row : load.getCustomDataRows()) {
            rows.add(columns.stream().filter(row::containsKey).map(c -> c + "=" + text(row, c))
                    .collect(Collectors.joining(", ")));
        }
        Host.print("print " + export.getFileTplName() + ": " + String.join("; ", rows));
    }

    private static String text(DataRowSet row, String column) {
        return row.get(column).getText();
    }
}
