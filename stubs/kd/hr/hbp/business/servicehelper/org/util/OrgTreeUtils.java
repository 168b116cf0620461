// Stand-in for the HR base platform's org tree helper (vendor module).
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;

public final class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    /** The longest "!"-separated prefix that every structure long number starts with ("" if none). */
    public static String getCommonPrefixStructLongNumber(List<String> longNumbers) {
        String[] prefix = null;
        int length = 0;
        for (String longNumber : longNumbers) {
            String[] segments = longNumber == null ? new String[0] : longNumber.split("!");
            if (prefix == null) {
                prefix = segments;
                length = segments.length;
                continue;
            }
            int same = 0;
            while (same < length && same < segments.length && prefix[same].equals(segments[same])) {
                same++;
            }
            length = same;
        }
        return prefix == null ? "" : String.join("!", java.util.Arrays.copyOf(prefix, length));
    }

    /** The node with this id in the loaded tree, or null. */
    public static TreeNode getNode(TreeNode root, String id) {
        return root == null ? null : root.getTreeNode(id);
    }

    public static TreeNode getNode(TreeNode root, long id) {
        return getNode(root, String.valueOf(id));
    }

    /** Whether the node is among the loaded children of the parent. */
    public static boolean isChildNode(TreeNode parent, TreeNode node) {
        return parent != null && parent.getChildren() != null
                && parent.getChildren().stream().anyMatch(child -> child.getId().equals(node.getId()));
    }

    /** Collects the node and its loaded ancestors, nearest first, to be expanded. */
    public static void expandParentNode(OrgTreeSearchParam param, String id, Set<String> loopController,
            List<String> expandIds, int depth) {
        TreeNode node = getNode(param.getRootNode(), id);
        if (node == null || !loopController.add(id) || depth > 100) {
            return;
        }
        expandIds.add(id);
        if (node.getParentid() != null) {
            expandParentNode(param, node.getParentid(), loopController, expandIds, depth + 1);
        }
    }
}
