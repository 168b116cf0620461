// Stand-in for the platform's list grid control of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    public void refreshData() {
        ((IListView) getView()).refresh();
    }

    /** Stand-in only: the user clicks the hyperlink of the focused row. */
    @Override
    public boolean click() {
        ((kd.bos.mvc.list.ListView) getView()).hyperLinkClick();
        return true;
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }
}
