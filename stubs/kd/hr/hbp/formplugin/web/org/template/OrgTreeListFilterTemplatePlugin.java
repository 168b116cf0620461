// Stand-in for the HR base platform's date filter of an org tree (vendor module): the date field
// "searchdate" starts at today unless the form was given one.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.Date;
import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class OrgTreeListFilterTemplatePlugin extends HRDynamicFormBasePlugin {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModel().getValue("searchdate") == null) {
            getModel().beginInit();
            getModel().setValue("searchdate", HRDateTimeUtils.truncateDate(new Date()));
            getModel().endInit();
        }
    }
}
