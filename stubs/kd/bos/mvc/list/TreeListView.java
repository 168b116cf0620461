// Stand-in for the platform's tree part of a tree list, and its model: the node in focus.
package kd.bos.mvc.list;

import host.Host;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public class TreeListView implements ITreeListView, ITreeModel {

    private Object currentNodeId;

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
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
