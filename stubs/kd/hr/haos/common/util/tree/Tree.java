// Stand-in for the HR org service's tree (vendor module): built from child -> parent ids.
package kd.hr.haos.common.util.tree;

import java.util.HashMap;
import java.util.Map;

public class Tree {

    private final Map<Long, Node> nodes = new HashMap<>();

    public Tree(Map<Long, Long> childToParent) {
        childToParent.forEach((child, parent) -> {
            Node node = nodes.computeIfAbsent(child, Node::new);
            if (parent != null) {
                nodes.computeIfAbsent(parent, Node::new).getChildList().add(node);
            }
        });
    }

    public Node findNode(Long id) {
        return nodes.get(id);
    }
}
