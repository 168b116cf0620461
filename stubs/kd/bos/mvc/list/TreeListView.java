// Stand-in for the platform's tree part of a tree list: its tree control and tree model.
package kd.bos.mvc.list;

import host.Host;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.mvc.form.FormView;

/**
 * Focus and refresh only print a line in this stub, while the platform's tree list view acts on
 * its tree control.
 */
public class TreeListView implements ITreeListView, ITreeModel {

    private final FormView view;
    private TreeNode root;
    private String currentNodeId;

    public TreeListView(FormView view) {
        this.view = view;
    }

    @Override
    public void focusRootNode() {
        Host.print("tree: root focused");
    }

    @Override
    public void refreshTreeView() {
        Host.print("tree: refreshed");
    }

    @Override
    public void refresh() {
        refreshTreeView();
    }

    @Override
    public TreeView getTreeView() {
        return view.getControl("treeview");
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public String getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(String nodeId) {
        this.currentNodeId = nodeId;
    }
}
