/*
 * Provides a date-filter dialog for an org tree list. On creation it copies a "searchdate" string
 * passed by the opener into the model as a Date. When the user changes that date, the dialog hands
 * it back and closes. If the parent is a list view, the dialog writes the date into the parent's
 * custom params and model, drops the parent's tree cache, refocuses the root and refreshes the
 * tree. Otherwise it returns the date as close data. beforeClosed cancels every close unless the
 * "closetag" click has first set closeFlag to "true".
 */
package kd.hr.homs.formplugin.web.position;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.org.template.OrgTreeListFilterTemplatePlugin;

public class HomsOrgTreeFilterPlugin extends OrgTreeListFilterTemplatePlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Without this registration click() never receives "closetag", and that is the only path
        // in this class that sets closeFlag so beforeClosed lets the dialog close.
        this.addClickListeners(new String[]{"closetag"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the date as a string custom param; if it is null or empty, nothing is
        // written and the model keeps its default date.
        String searchDateStr = (String) this.getView().getFormShowParameter().getCustomParam("searchdate");
        if (!StringUtils.isEmpty(searchDateStr)) {
            try {
                Date searchDate = HRDateTimeUtils.parseDate(searchDateStr);
                this.getModel().setValue("searchdate", searchDate);
            } catch (ParseException parseException) {
                // A parse failure is only logged, so the field keeps its default and the super
                // call below still runs.
                logger.error("AdminOrgPageRightDynamicPlugin parse date error!");
            }
        }

        // The super call comes after the date is set, so the template's own setup sees the
        // passed-in date.
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        if ("searchdate".equals(propName)) {
            if (getView().getParentView() instanceof IListView) {
                IListView iListView = (IListView)getView().getParentView();
                if (iListView == null) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    logger.info("propertyChanged,iListView is null,getParentFormId={}, getFormId={}", formShowParameter.getParentFormId(), formShowParameter.getFormId());
                    return;
                }

                Date searchDate = (Date)this.getModel().getValue("searchdate");
                ITreeListView adminOrgTreeView = iListView.getTreeListView();
                // The date goes into both the parent's custom params and its model, so later reads
                // of either one in the parent see the new value.
                Map<String, Object> customParamMap = getView().getParentView().getFormShowParameter().getCustomParams();
                customParamMap.put("searchdate", searchDate);
                this.getView().getParentView().getModel().setValue("searchdate", searchDate);
                // The cache is cleared before refresh(), so the tree rebuilds its root and struct
                // long numbers for the new date instead of reusing cached ones.
                TreeTemplateHelper.removeRootAndStructLongNumberCache(getView().getParentView().getPageCache());
                adminOrgTreeView.focusRootNode();
                adminOrgTreeView.refresh();
                // This pushes the parent's queued tree updates to the client before this dialog
                // closes.
                this.getView().sendFormAction(getView().getParentView());
                this.getView().close();
            } else {
                // A parent that is not a list view receives the raw Date as this dialog's return
                // data.
                Date searchDate = (Date)this.getModel().getValue("searchdate");
                this.getView().returnDataToParent(searchDate);
                this.getView().close();
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("closetag".equals(key)) {
            // The flag must be set before close() because beforeClosed reads it to decide whether
            // to cancel.
            this.getView().getFormShowParameter().setCustomParam("closeFlag","true");
            this.getView().close();
        }
    }

    public void beforeClosed(BeforeClosedEvent event) {
        String closeFlag = (String) this.getView().getFormShowParameter().getCustomParam("closeFlag");
        // Only the exact string "true" lets the close proceed; an absent or different value
        // cancels it.
        if ("true".equals(closeFlag)) {
            event.setCancel(false);
        } else {
            event.setCancel(true);
        }

    }
}
