/*
 * Admin-org tree for the position history list, built on the shared admin-org tree template. A
 * list row is filtered by whether its "adminorg.id" is in the org id list the template gathers for
 * the clicked node. The tree shows disabled orgs and a search date, and it allows future dates
 * through the "is_show_future_date" page-cache flag. getDateParam reads the same "searchdate"
 * cache key as the history list, parsing it as a LocalDate and defaulting to now.
 */
package kd.hr.homs.formplugin.web.position;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

public class PositionHisOrgTreeList extends AdminOrgTreeListTemplate {

    /**
     * Instantiates a new position history org tree list plugin.
     */
    public PositionHisOrgTreeList() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().put("is_show_future_date", "true");
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // The org id list comes from the template's getAllOrgBoIdList.
        return new QFilter("adminorg.id", "in", getAllOrgBoIdList());
    }

    protected String getListPermProKey() {
        return "adminorg";
    }

    protected boolean isShowDisableAndSearchDate() {
        return Boolean.TRUE;
    }

    public Date getDateParam() {
        String searchDateStr = this.getPageCache().get("searchdate");
        if (searchDateStr == null) {
            return new Date();
        }
        // Parsed as a LocalDate and converted back to a Date. The history list reads this same key
        // as a Date.
        LocalDate searchDate = JSON.parseObject(searchDateStr, LocalDate.class);

        return HRDateTimeUtils.localDate2Date(searchDate);
    }

    /**
     * Reads the "chkincludechild" checkbox from the form's data entity.
     */
    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }
}
