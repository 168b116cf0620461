// Stand-in for the platform's event that asks whether a list sums its columns itself.
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    /**
     * Ignored in this stub, unlike the platform, which keeps the choice.
     */
    public void setEnableCustomSum(boolean enableCustomSum) {
    }
}
