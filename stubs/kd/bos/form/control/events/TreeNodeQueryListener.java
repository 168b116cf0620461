// Stand-in for the platform's listener asked for the children of an expanded tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent);
}
