// Stand-in for the platform's base tree-list plug-in: the tree events as no-ops, and the tree
// list view.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = view instanceof IListView ? ((IListView) view).getTreeListView() : null;
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
