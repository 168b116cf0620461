// Stand-in for the platform's tree menu click listener.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {

    void treeMenuClick(TreeNodeEvent treeNodeEvent);

    void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent);
}
