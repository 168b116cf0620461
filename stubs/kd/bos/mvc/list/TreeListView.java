// Stand-in for the platform's tree part of a tree list.
package kd.bos.mvc.list;

import host.Host;
import kd.bos.list.ITreeListView;

public class TreeListView implements ITreeListView {

    @Override
    public void focusRootNode() {
        Host.print("tree: root focused");
    }

    @Override
    public void refreshTreeView() {
        Host.print("tree: refreshed");
    }
}
