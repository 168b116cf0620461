/*
 * Narrows the card-style list and reacts to enable and audit operations. setFilter adds an
 * org-chart permission filter when the view's form id is bos_list, excludes the record whose id is
 * VIRTUAL_ORG_TYPE_ID, restricts cardstyleflag by whether the new structure chart is in use, and
 * limits rows to the organization card dimension. After a successful enable or audit, each
 * affected style is checked by OrgChartNewServiceHelper. A style is saved from the chart card only
 * when that check returns null.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.formplugin.web.orgchart.ChartHelper;

public class NewCardStyleListPlugin extends HRDataBaseList {

    private static final Log LOG= LogFactory.getLog(NewCardStyleListPlugin.class);
    private static final Long VIRTUAL_ORG_TYPE_ID = 1010L;
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The filter list is taken before the superclass runs, and the conditions below are added
        // to that same list object.
        List<QFilter> filters = setFilterEvent.getQFilters();
        super.setFilter(setFilterEvent);

        boolean isChartStyle = HRStringUtils.equals("bos_list", this.getView().getFormShowParameter().getFormId());

        if (isChartStyle) {

            QFilter qFilter = ChartHelper.buildPermissionFilter(this.getView().getFormShowParameter(),
                    "carddimension", "adminorg");

            // An empty permission filter is not added, so the list is left unrestricted by
            // permission.
            if (!HRObjectUtils.isEmpty(qFilter)) {
                filters.add(qFilter);
            }
        }

        filters.add(new QFilter("id", "!=", VIRTUAL_ORG_TYPE_ID));
        // 按是否启用新架构图过滤卡片样式
        if (OrgChartNewServiceHelper.isUseNewStructureChart()) {
            filters.add(new QFilter("cardstyleflag", "in", Arrays.asList("1","2")));
        } else {
            filters.add(new QFilter("cardstyleflag", "!=", "1"));
        }
        // 卡片维度过滤
        filters.add(new QFilter("carddimension", "=",
            OrgChartConstants.ORG_CARDDISSION));
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("enable".equals(operateKey) || "audit".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // There is nothing to check when the operation succeeded for no record.
            if (successPkIds.isEmpty()) {
                return;
            }
            // Primary keys are cast to Long, so this code expects Long ids from the operation
            // result.
            Set<Long> idSet =
                successPkIds.stream().map(pkId -> (Long)pkId).collect(Collectors.toSet());
            DynamicObject[] newChartStyleById = OrgChartNewServiceHelper.getNewChartStyleById(idSet);
            List<DynamicObject> needSaveObject = new ArrayList<>(newChartStyleById.length);
            for (DynamicObject dyn : newChartStyleById) {
                // The third argument is true only for audit, so the check can tell audit apart
                // from enable.
                String message = OrgChartNewServiceHelper.checkChartStyle(dyn, true,
                    "audit".equals(operateKey));
                // null means the style passed and is queued for saving. An empty message skips the
                // style silently. Any other message is shown as a tip, and that style is not
                // saved.
                if (message != null) {
                    if (!"".equals(message)) {
                        this.getView().showTipNotification(message);
                    }
                } else {
                    needSaveObject.add(dyn);
                }
            }
            // Saving happens after every style has been checked, so one failing style does not
            // stop the others from being saved.
            needSaveObject.stream().forEach(OrgChartNewServiceHelper::saveChartStyleFromChartCard);
        }
    }
}
