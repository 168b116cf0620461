// Stand-in for the platform's filter panel of a list; a tip added to it is shown.
package kd.bos.filter;

import host.Host;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    public void addTips(Tips tips) {
        Host.print("tips " + getKey() + ": " + tips.getContent());
    }
}
