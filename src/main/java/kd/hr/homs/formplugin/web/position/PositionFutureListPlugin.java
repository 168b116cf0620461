/*
 * List plugin for future (not yet current) position versions, built on PositionEntityList. One
 * failDataMap instance is given both to the custom list data provider and to the package-data
 * helper, so both work on the same map. setFilter limits rows with fixed datastatus and
 * iscurrentversion values and sorts them by id descending. Opening the list sets "showfuture" to
 * "true", which the base class passes on to detail pages. Closing it also closes the parent view.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.service.position.PositionFutureListDataHelper;
import kd.hrmp.hbpm.formplugin.web.position.PositionFutureListDataProvider;

public class PositionFutureListPlugin extends PositionEntityList {

    /**
     * Held for the plugin's lifetime and shared by reference with the provider and the helper.
     */
    private Map<Long, DynamicObject> failDataMap = new HashMap<>(16);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 自定义数据提供器
        PositionFutureListDataProvider provider = new PositionFutureListDataProvider(failDataMap);
        args.setListDataProvider(provider);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        PositionFutureListDataHelper.packageData(event, failDataMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 重试或作废操作后刷新列表
        if (HRStringUtils.equals(operateKey, "retry")
                || HRStringUtils.equals(operateKey, "revoke")) {
            // When at least one key succeeds after retry or revoke, the refresh operation is run.
            // Otherwise only the view is refreshed.
            ListView listView = (ListView) getView();
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            if (successList != null && successList.size() > 0) {
                listView.invokeOperation("refresh");
            } else {
                listView.refresh();
            }
        }
    }

    /**
     * Sets history mode but no historyDate and no page id, because the base page-id logic is not
     * called.
     */
    @Override
    protected void subBindShowParameter(BillShowParameter showParameter, IListView listview) {
        showParameter.setCustomParam("operationStatus", "showHistory");
        showParameter.setCustomParam("historyField", "adminorg,parent");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam("showfuture", "true");
    }

    /**
     * 过滤处理
     *
     * @param setFilterEvent 设置过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Both conditions are combined with "and" into one filter, which is added after the base
        // filters.
        QFilter filter = new QFilter("datastatus", "=", "0");
        filter.and(new QFilter("iscurrentversion", "=", "0"));

        setFilterEvent.getQFilters().add(filter);
        setFilterEvent.setOrderBy("id desc");

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // On close, the parent view is also told to close. sendFormAction then pushes that action
        // to the parent view.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }

    }
}
