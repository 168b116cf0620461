// Stand-in for the platform's list grid control of a list form.
package kd.bos.list;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.form.control.Control;

public class BillList extends Control {

    /** The primary key of the row in focus: the first selected row, or null. */
    public Object getFocusRowPkId() {
        IListView list = (IListView) getView();
        return list.getSelectedRows().isEmpty() ? null : list.getSelectedRows().get(0).getPrimaryKeyValue();
    }

    /** The entity of the list's rows: the list form's "billform" in the metadata, else the list's entity. */
    public String getBillFormId() {
        String listId = ((IListView) getView()).getBillFormId();
        JSONObject form = Metadata.form(listId);
        return form != null && form.getString("billform") != null ? form.getString("billform") : listId;
    }

    public void refreshData() {
        ((IListView) getView()).refresh();
    }
}
