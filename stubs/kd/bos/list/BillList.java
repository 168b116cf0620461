// Stand-in for the platform's list grid control of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    public void refreshData() {
        ((IListView) getView()).refresh();
    }
}
