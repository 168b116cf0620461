// Stand-in for the HR base platform's bill edit plug-in (vendor module): the platform's form
// plug-in with nothing added that this project calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRCoreBaseBillEdit extends AbstractFormPlugin {
}
