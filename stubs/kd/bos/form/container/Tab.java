// Stand-in for the platform's tab control: the page shown in front ("tab KEY: PAGE" when a plug-in
// brings one to the front); a page the user selects goes to the tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void activeTab(String tabKey) {
        Host.print("tab " + getKey() + ": " + tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Stand-in only: the user selects a page of this tab. */
    public void selectTab(String tabKey) {
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
