// Stand-in for the HR org service's tree node (vendor module): an id and its child nodes.
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;

public class Node {

    private final Long id;
    private final List<Node> childList = new ArrayList<>();

    public Node(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<Node> getChildList() {
        return childList;
    }
}
