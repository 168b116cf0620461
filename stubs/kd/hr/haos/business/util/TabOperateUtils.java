// Stand-in for the HR org service's tab helper (vendor module): renames the tab of a form.
package kd.hr.haos.business.util;

import host.Host;
import kd.bos.form.IFormView;

public final class TabOperateUtils {

    private TabOperateUtils() {
    }

    public static void refreshTabName(IFormView view, String caption) {
        view.getFormShowParameter().setCaption(caption);
        Host.print("tab " + view.getFormShowParameter().getFormId() + ": " + caption);
    }
}
