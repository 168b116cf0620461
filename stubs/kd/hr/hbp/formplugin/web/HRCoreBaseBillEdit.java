// Stand-in for the HR base platform's edit plug-in of a core bill (vendor module): its edit
// plug-in with nothing added that this project calls.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
