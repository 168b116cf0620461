// Stand-in for the HR base platform's base-data list plug-in (vendor module): the platform's list
// plug-in with nothing added that this project calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {

    /** The plug-in's class name, as a close callback names it. */
    public String getPluginName() {
        return getClass().getName();
    }
}
