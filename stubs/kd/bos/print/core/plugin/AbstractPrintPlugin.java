// Stand-in for the platform's print plug-in base: the print events as no-ops.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.BeforeExportEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeExport(BeforeExportEvent evt) {
    }
}
