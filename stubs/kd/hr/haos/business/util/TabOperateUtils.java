// Stand-in for the HR org service's tab helper (vendor module): the tab of the page shows a new
// title.
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public final class TabOperateUtils {

    private TabOperateUtils() {
    }

    public static void refreshTabName(IFormView view, String name) {
        view.setFormTitle(new LocaleString(name));
    }
}
