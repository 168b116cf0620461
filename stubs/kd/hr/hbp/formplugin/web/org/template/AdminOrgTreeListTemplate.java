// Stand-in for the HR base platform's admin-org tree list template (vendor module). The tree is
// built from the admin-org structure rows valid at the date parameter: a row's "structlongnumber"
// is its path of org numbers joined by "!", the root has no "!". The root is focused on opening;
// a node click filters the list (buildNodeClickFilter, by default the listed prop in the node's
// orgs) and refreshes it. The list is also limited to the HR-permitted orgs through the listed
// prop. Button "btntreefilter" opens the date filter; a changed "searchdate" is kept in the page
// cache (yyyy-MM-dd as JSON) and the list refreshed.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends AbstractTreeListPlugin {

    private final OrgTreeModel orgTreeModel;
    private QFilter nodeFilter;

    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btntreefilter");
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        getTreeModel().setCurrentNodeId(root());
    }

    /** The root org's id as a String, "" when there is no admin org at the date. */
    private String root() {
        String root = getPageCache().get(TreeTemplateHelper.ROOT_ID);
        if (root == null) {
            root = "";
            for (DynamicObject struct : structRows()) {
                if (!struct.getString("structlongnumber").contains("!")) {
                    root = String.valueOf(struct.getLong("adminorg.id"));
                }
            }
            getPageCache().put(TreeTemplateHelper.ROOT_ID, root);
        }
        return root;
    }

    /** The structure rows valid at the date; enabled ones only unless disabled orgs are shown. */
    private DynamicObject[] structRows() {
        Date date = getDateParam();
        QFilter filter = new QFilter("bsed", "<=", date).and(new QFilter("bsled", ">=", date));
        if (!isShowDisableAndSearchDate()) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        return Store.load(orgTreeModel.getStructEntity(), filter.toArray(), "structlongnumber", 0);
    }

    @Override
    public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
        super.treeNodeClick(e);
        getTreeModel().setCurrentNodeId(String.valueOf(e.getNodeId()));
        nodeFilter = buildNodeClickFilter(new BuildTreeListFilterEvent(this));
        ((IListView) getView()).refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (nodeFilter != null) {
            e.getQFilters().add(nodeFilter);
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                getView().getFormShowParameter().getAppId(), ((IListView) getView()).getBillFormId(), "47150e89000000ac", true);
        if (!perm.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter(getListPermProKey() + ".org", "in", perm.getHasPermOrgs()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btntreefilter".equals(((Control) evt.getSource()).getKey())) {
            getView().showForm(showAdminOrgTreeFilterDialog());
        }
    }

    /** The date filter of the tree, floating by its button, with the date now used. */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.getOpenStyle().setTargetKey("btntreefilter");
        parameter.setFormId("homs_orgmdtreefilter");
        parameter.setCustomParam("searchdate", HRDateTimeUtils.format(getDateParam()));
        return parameter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("searchdate".equals(e.getProperty().getName())) {
            Date date = (Date) e.getChangeSet()[0].getNewValue();
            getPageCache().put("searchdate", JSON.toJSONString(HRDateTimeUtils.format(date)));
            ((IListView) getView()).refresh();
        }
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        return new QFilter(getListPermProKey() + ".id", "in", getAllOrgBoIdList());
    }

    protected String getListPermProKey() {
        return "adminorg";
    }

    protected boolean isShowDisableAndSearchDate() {
        return false;
    }

    public Date getDateParam() {
        return new Date();
    }

    public boolean isInCludeChild() {
        return true;
    }

    /** The focused org, and the orgs below it when children are included, at the date. */
    public List<Long> getAllOrgBoIdList() {
        String node = String.valueOf(getTreeModel().getCurrentNodeId());
        String path = null;
        DynamicObject[] rows = structRows();
        for (DynamicObject struct : rows) {
            if (String.valueOf(struct.getLong("adminorg.id")).equals(node)) {
                path = struct.getString("structlongnumber");
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject struct : rows) {
            String number = struct.getString("structlongnumber");
            if (number.equals(path) || isInCludeChild() && path != null && number.startsWith(path + "!")) {
                ids.add(struct.getLong("adminorg.id"));
            }
        }
        return ids;
    }
}
