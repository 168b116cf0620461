// Stand-in for the platform's tree control: the nodes added to it, the focused node and clicks on
// its nodes. It prints the nodes added ("tree: ID TEXT" with the children's ids and texts) and the
// focused node ("tree: focus ID TEXT"); a click raises treeNodeClick on the form. It keeps the
// focused node and the checked nodes (getTreeState).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private TreeNode focus;

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        List<TreeNode> children = node.getChildren() == null ? new ArrayList<>() : node.getChildren();
        Host.print("tree: " + node.getId() + " " + node.getText() + (children.isEmpty() ? ""
                : children.stream().map(c -> c.getId() + " " + c.getText()).collect(Collectors.joining(", ", " [", "]"))));
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
        if (!added.isEmpty()) {
            Host.print("tree: added " + added.stream().map(c -> c.getId() + " " + c.getText())
                    .collect(Collectors.joining(", ")));
        }
    }

    /** Removes a node shown in the tree. */
    public void deleteNode(String nodeId) {
        for (TreeNode root : nodes) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                TreeNode parent = root.getTreeNode(node.getParentid());
                if (parent != null) {
                    parent.deleteChildNode(nodeId);
                }
                Host.print("tree: deleted " + nodeId + " " + node.getText());
                return;
            }
        }
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(new ArrayList<>(nodeIds));
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree's state: the focused node (a map with its id and text) and the checked nodes. */
    public class TreeState {

        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focus.getId());
            node.put("parentid", focus.getParentid());
            node.put("text", focus.getText());
            return node;
        }

        public List<String> getSelectedNodeId() {
            return checked;
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        focus = node;
        Host.print("tree: focus " + node.getId() + " " + node.getText());
    }

    /**
     * showNode, expand and updateNode do nothing in this stub, while the platform's tree shows,
     * expands or updates the given node on the client.
     */
    public void showNode(String nodeId) {
    }

    public void expand(String nodeId) {
    }

    public void updateNode(TreeNode node) {
    }

    /** Clicks the node, as the user would. */
    public void treeNodeClick(String parentId, String nodeId) {
        ((FormView) getView()).userNodeClick(nodeId);
    }
}
