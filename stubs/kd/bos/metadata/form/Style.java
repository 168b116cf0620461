// Stand-in for the platform's control style.
package kd.bos.metadata.form;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
