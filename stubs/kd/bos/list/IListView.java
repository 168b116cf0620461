// Stand-in for the platform's list view interface.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ITreeListView getTreeListView();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRowInfo();
}
