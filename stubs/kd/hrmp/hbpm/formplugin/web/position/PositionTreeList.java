// Stand-in for the position module's tree list of positions by admin org (vendor module): the
// admin-org tree template over the admin-org structure.
package kd.hrmp.hbpm.formplugin.web.position;

import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

public class PositionTreeList extends AdminOrgTreeListTemplate {

    public PositionTreeList() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(),
                Boolean.FALSE, Boolean.FALSE, Boolean.FALSE));
    }
}
