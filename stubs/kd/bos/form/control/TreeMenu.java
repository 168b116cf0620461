// Stand-in for the platform's tree menu (a navigation bar): node clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {

    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    /** Stand-in only: the user clicks a node of the menu. */
    public void treeMenuClick(String nodeId) {
        for (TreeMenuClickListener listener : new ArrayList<>(listeners)) {
            listener.treeMenuClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
