// Stand-in for the platform's split container: a hidden panel is shown as the key's visibility.
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        getView().setVisible(!hide, getKey() + "." + direction);
    }
}
