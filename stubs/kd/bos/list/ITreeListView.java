// Stand-in for the platform's tree part of a tree list.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {

    void focusRootNode();

    void refreshTreeView();

    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refresh();
}
