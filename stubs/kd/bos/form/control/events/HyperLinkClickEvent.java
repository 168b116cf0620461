// Stand-in for the platform's click on a hyperlink cell of a list: the list grid is the source.
package kd.bos.form.control.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
