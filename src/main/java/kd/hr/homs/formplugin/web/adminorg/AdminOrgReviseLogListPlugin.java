/*
 * Drives a list of administrative-org revise log rows. It gives the creator filter a default
 * value, limits the first query of the page to the org ids selected in the view, and appends entry
 * sequence to the sort order. It also fills the revise-content column: beforePackageData loads the
 * text for the whole page into a map keyed by revise-detail id, and packageData reads that map for
 * each cell. Both steps act only when the row type carries an entryentity.id property. The
 * viewdetail operation opens a modal single-select lookup list filtered to the first selected row.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.application.IAdminOrgReviseLogApplication;
import kd.hr.homs.business.service.application.impl.AdminOrgReviseLogApplicationImpl;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;

/**
 * @desc：行政组织调整日志列表插件
 */
public class AdminOrgReviseLogListPlugin extends HRDataBaseList {
    /**
     * Map from revise detail (entry) id to its content text, rebuilt by beforePackageData for a
     * non-empty page and read cell by cell in packageData.
     */
    private Map<Long, String> contentMap;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 设置创建人过滤的默认值
        CommonBaseDataFilterColumn argsFilterColumn = (CommonBaseDataFilterColumn) args.getFilterColumn("creator.name");
        // The default is a fixed constant applied to the creator.name filter column, which is cast
        // to a base-data filter column.
        argsFilterColumn.setConstantDefaultValue("103");
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        DynamicObject rowData = event.getRowData();
        DataEntityPropertyCollection props = rowData.getDynamicObjectType().getProperties();
        // Checked for every cell; without entryentity.id in the row type the content map was never
        // loaded for this page, so no lookup is made.
        boolean displayContent = displayContent(props);
        // 本次调整内容列
        if (displayContent) {
            Long reviseDetailId = rowData.getLong("entryentity.id");
            // An entry with no content text leaves the column's own formatted value in place.
            String content = this.contentMap.get(reviseDetailId);
            // Only the revisecontent column is overridden; every other column passes through
            // unchanged.
            if ("revisecontent".equals(columnDesc.getFieldKey()) && HRStringUtils.isNotEmpty(content)) {
                event.setFormatValue(content);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection data = event.getPageData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        DataEntityPropertyCollection props = event.getPageData().getDynamicObjectType().getProperties();
        boolean displayContent = displayContent(props);
        // 本次调整内容
        if (displayContent) {
            // A single call for the whole page, so packageData needs no query per row.
            IAdminOrgReviseLogApplication impl = new AdminOrgReviseLogApplicationImpl();
            contentMap = impl.getLogContent(data);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 查看详情
        if ("viewdetail".equals(operateKey)) {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setBillFormId("homs_reviseorglogview");
            formShowParameter.setFormId("homs_reviseorgloglistf7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("780px");
            cssValue.setHeight("480px");
            formShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
            formShowParameter.setLookUp(true);
            formShowParameter.setMultiSelect(false);
            // 设置过滤条件，只能查看选中的数据
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (!CollectionUtils.isEmpty(listSelectedData)) {
                // Only the first selected key is used, which fits the single-select lookup; with
                // no selection the dialog opens with no id filter.
                Object primaryKeyValue = listSelectedData.getPrimaryKeyValues()[0];
                QFilter filter = new QFilter("id", "=", primaryKeyValue);
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public QueryBuilder getQueryBuilder() {
                QueryBuilder queryBuilder = super.getQueryBuilder();
                String orderBys = queryBuilder.getOrderBys();
                // Keeps entries of one log in sequence order after any existing sort, e.g.
                // "createtime desc" becomes "createtime desc,entryentity.seq asc", and an empty
                // order becomes just "entryentity.seq asc".
                orderBys = HRStringUtils.isEmpty(orderBys) ? "entryentity.seq asc" : orderBys + ",entryentity.seq asc";
                queryBuilder.setOrderBys(orderBys);
                return queryBuilder;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        List<String> selectOrgIds = AdminOrgReviseLogHelper.getSelectOrgIds(this.getView());
        String secondInit = this.getPageCache().get("secondInit");
        // The org filter is added only while the secondInit page-cache flag is empty, so it
        // applies to the first query of the page and later queries run without it. Example:
        // selected ids ["1","2"] become {1L,2L} in an "in" filter on adminorgbo; a non-numeric id
        // makes Long.parseLong throw.
        if (!CollectionUtils.isEmpty(selectOrgIds) && HRStringUtils.isEmpty(secondInit)) {
            Set<Long> adminOrgIds = selectOrgIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            event.getCustomQFilters().add(new QFilter("adminorgbo", "in", adminOrgIds));
            // 设置secondInit缓存
            this.getPageCache().put("secondInit", "secondInit");
        }
    }

    private boolean displayContent(DataEntityPropertyCollection props) {
        // True when any property name equals "entryentity.id" exactly.
        return props.stream().anyMatch(prop -> HRStringUtils.equals(prop.getName(), "entryentity.id"));
    }
}
