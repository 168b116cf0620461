// Stand-in for the platform's label control: the text set on it is shown.
package kd.bos.form.control;

import host.Host;

public class Label extends Control {

    public void setText(String text) {
        Host.print("label " + getKey() + ": " + text);
    }
}
