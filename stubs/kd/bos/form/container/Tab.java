// Stand-in for the platform's tab control: the page shown in front.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String activeKey;

    public void activeTab(String tabKey) {
        this.activeKey = tabKey;
    }
}
