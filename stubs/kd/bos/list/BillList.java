// Stand-in for the platform's list grid control of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    /** The primary key of the row in focus: the first selected row, or null. */
    public Object getFocusRowPkId() {
        IListView list = (IListView) getView();
        return list.getSelectedRows().isEmpty() ? null : list.getSelectedRows().get(0).getPrimaryKeyValue();
    }

    public void refreshData() {
        ((IListView) getView()).refresh();
    }
}
