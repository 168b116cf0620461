/*
 * Names adminorgbo as the business-unit controlled field for the revision-log list. On the first
 * filter-container initialization that finds the adminorgbo.name common filter, it presets that
 * filter's defaults to the organizations selected on the view.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.formplugin.web.adminorg.template.AbstractBUListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;

public class AdminOrgReviseLogBUListPlugin extends AbstractBUListPlugin {
    public Set<String> getCtrlBUFieldSet() {
        // Returns a new mutable set on each call, holding only adminorgbo.
        return new HashSet<>(Collections.singletonList("adminorgbo"));
    }

    /**
     * @desc 过滤器赋默认值
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<String> selectOrgIds = AdminOrgReviseLogHelper.getSelectOrgIds(getView());
        String first = getPageCache().get("first");
        // Skips when no organizations are selected, or when the page-cache flag shows the defaults
        // were already applied.
        if (CollectionUtils.isEmpty(selectOrgIds) || HRStringUtils.isNotEmpty(first)){
            return;
        }else{
            List<FilterColumn> orgFilterColumn = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : orgFilterColumn) {
                if (HRStringUtils.equals(filterColumn.getFieldName(),"adminorgbo.name")){
                    filterColumn.setDefaultValues(selectOrgIds.toArray());
                    // The flag is set only after the column is found. If adminorgbo.name is
                    // absent, the defaults are tried again on every initialization.
                    getPageCache().put("first","first");
                    return;
                }
            }
        }

    }

}
