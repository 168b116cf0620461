// Stand-in for the HR base platform's base-data edit plug-in (vendor module): the platform's form
// plug-in with nothing added that this project calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
