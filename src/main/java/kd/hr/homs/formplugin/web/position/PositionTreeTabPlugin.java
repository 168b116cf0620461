/*
 * Loads a second position list into a tab only when that tab is first chosen. registerListener
 * hooks the plugin to the tab container, tabSelected reacts only to the future tab key, and
 * loadOnbrdPersonList embeds the homs_position_future list into a flex panel. Two page-cache flags
 * tie these calls together: one holds the per-page view-permission answer, and the other records
 * that the list has been embedded so later selections skip it.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PositionTreeTabPlugin extends HRDataBaseList implements TabSelectListener {

    private static final String TAB_HAVEPERM = "haveTabPerm";
    private static final String TAB_LOADLED = "tabLoaded";
    private static final String TAB_KEY_FUTURE = "tabkey_future";
    private static final String TAB_AP = "tabap";
    private static final String TARGET_FLEX_KEY = "flexpanelap_future";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab container may be absent from the form, so the listener is attached only when the
        // control exists.
        Tab tab = getView().getControl(TAB_AP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tablKey = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals(tablKey, TAB_KEY_FUTURE)) {
            loadOnbrdPersonList();
        }
    }

    private void loadOnbrdPersonList() {
        boolean hasViewPerm = haveTabPerm();
        // 当前tab是否处理加载完成
        if (!HRStringUtils.equals(this.getPageCache().get(TAB_LOADLED), "true") && hasViewPerm) {
            ListShowParameter listShowParameter = new ListShowParameter();
            // 设置列表标识
            listShowParameter.setBillFormId("homs_position_future");
            listShowParameter.getOpenStyle().setTargetKey(TARGET_FLEX_KEY);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(listShowParameter);
            // The embedded page is found by the page id held in the show parameter, and
            // sendFormAction sends that view along with the current response.
            IFormView listView = getView().getView(listShowParameter.getPageId());
            if (listView != null) {
                getView().sendFormAction(listView);
            }
            this.getPageCache().put(TAB_LOADLED, "true");
        }
    }

    private boolean haveTabPerm() {
        // The answer is stored as "true" or "false", so a cached "false" also skips the permission
        // service; only the first call on a page asks it.
        String cache = this.getPageCache().get(TAB_HAVEPERM);
        if (cache != null) {
            return HRStringUtils.equals(cache, "true");
        } else {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean haveTabPerm = PermissionServiceHelper.hasViewPermission(currUserId, "homs", "homs_position_future");
            this.getPageCache().put(TAB_HAVEPERM, String.valueOf(haveTabPerm));
            return haveTabPerm;
        }
    }
}
