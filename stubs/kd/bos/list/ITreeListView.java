// Stand-in for the platform's tree part of a tree list.
package kd.bos.list;

public interface ITreeListView {

    void focusRootNode();

    void refreshTreeView();

    void refresh();

    ITreeModel getTreeModel();
}
