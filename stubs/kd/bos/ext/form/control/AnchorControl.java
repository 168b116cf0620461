// Stand-in for the platform's anchor control: the items it shows are printed.
package kd.bos.ext.form.control;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    public void addItems(List<AnchorItems> items) {
        Host.print("anchors " + getKey() + ": " + items.stream().map(AnchorItems::getKey).collect(Collectors.joining(", ")));
    }

    public void setHighlight(boolean highlight) {
    }
}
