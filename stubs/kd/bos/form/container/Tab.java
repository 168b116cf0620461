// Stand-in for the platform's tab control: the page shown in front ("tab KEY: PAGE" when a plug-in
// brings one to the front).
package kd.bos.form.container;

import host.Host;
import kd.bos.form.control.Control;

public class Tab extends Control {

    public void activeTab(String tabKey) {
        Host.print("tab " + getKey() + ": " + tabKey);
    }
}
