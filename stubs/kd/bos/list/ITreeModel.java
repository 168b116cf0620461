// Stand-in for the platform's tree model of a tree list: the root node and the current node.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);
}
