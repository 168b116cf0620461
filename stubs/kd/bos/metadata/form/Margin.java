// Stand-in for the platform's control margin.
package kd.bos.metadata.form;

public class Margin {

    private String left;
    private String right;
    private String top;
    private String bottom;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
