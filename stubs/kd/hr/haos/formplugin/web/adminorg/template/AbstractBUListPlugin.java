// Stand-in for the HR org service's list base with business-unit control (vendor module): the
// fields a subclass names are the ones under the control; nothing else that this project calls.
package kd.hr.haos.formplugin.web.adminorg.template;

import java.util.Collections;
import java.util.Set;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public abstract class AbstractBUListPlugin extends HRDataBaseList {

    public Set<String> getCtrlBUFieldSet() {
        return Collections.emptySet();
    }
}
