// Stand-in for the platform's label shown beside a tree node's text.
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNodeLabel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String color;

    public TreeNodeLabel() {
    }

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
