/*
 * Adjusts how the batch-change bill plugin behaves for the organization-information change. It
 * sets the inherited prefix field to "info" on initialize and again before the inherited
 * afterDoOperation runs. It also narrows the org-type picker when the bill's organization is the
 * platform root.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.PlatformRootUtils;

/**
 * 行政组织批量调整单
 */
public class AdminOrgBatchChangeBillPlugin extends AdminOrgBatchBasePlugin {
    @Override
    public void initialize()
    {
        super.initialize();
        // Set after super.initialize(), so this value replaces anything the base initialization
        // assigns to prefix.
        prefix = "info";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Assigned again just before delegating, so the inherited afterDoOperation always runs
        // with the "info" prefix, whatever prefix held before.
        prefix = "info";
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("adminorgtype".equals(fieldKey)) {
            // Reads the bill organization's boid. When it equals the platform root id, the picker
            // is limited to the two adminorgtypestd ids listed below. Every other field, and any
            // non-root organization, goes straight to the inherited filter logic.
            long boId = getModel().getDataEntity().getLong("adminorg.boid");
            //如果是平台根组织，只能选择指定的组织类型
            if (boId == PlatformRootUtils.getLongRootIdOfPlatform()) {
                QFilter qFilter = new QFilter("adminorgtypestd", "in", new Long[]{1010L, 1020L});
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
            super.beforeF7Select(beforeF7SelectEvent);
        } else {
            super.beforeF7Select(beforeF7SelectEvent);
        }

    }

}
