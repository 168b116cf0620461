// Stand-in for the platform's click or double click on a list row; setCancel stops its handling.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public ListRowClickEvent(Object source) {
        super(source);
    }

    /** The row clicked: the focused row of the list that is the source. */
    public ListSelectedRow getCurrentListSelectedRow() {
        return getSource() instanceof IListView ? ((IListView) getSource()).getCurrentSelectedRowInfo() : null;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
