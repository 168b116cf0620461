// Stand-in for the HR org service's admin-org tree list template (vendor module). The tree is the
// admin structure (haos_adminorgstruct of the admin structure project): the root org and, loaded
// on demand, the children of a node; a node's id is the org's boid. The list shows the admin
// orgs under the current node (the node and its children, or its whole subtree when child orgs
// are included) that the user may see. The user's admin-org permission with subtrees is kept in
// the page cache "perm_org_result_withsub".
package kd.hr.haos.formplugin.web.adminorg.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgPermTreeListBase extends AbstractTreeListPlugin implements TreeNodeQueryListener {

    private static final String NODE_FIELDS = "adminorg.id id, adminorg.name name, parentorg.id parentorg, "
            + "structlongnumber, adminorg.enable enable";
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private final OrgTreeModel orgTreeModel;

    public AdminOrgPermTreeListBase(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    /** The tree's model: its root and current node. */
    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    /** The structure entity of the tree. */
    public String getEntityName() {
        return orgTreeModel.getStructEntity();
    }

    public Date getDateParam() {
        return new Date();
    }

    public boolean isInCludeChild() {
        return true;
    }

    protected String getListPermProKey() {
        return "id";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btntreefilter");
    }

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = getTreeModel();
        if (getModel().getDataEntity().containsProperty("searchdate") && getModel().getValue("searchdate") == null) {
            getModel().beginInit();
            getModel().setValue("searchdate", new Date());
            getModel().endInit();
        }
        getPermOrgResultWithSub();
        DynamicObjectCollection roots = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(NODE_FIELDS,
                new QFilter[] {getSearchTreeStructFilter(), new QFilter("parentorg", "is null", null)}, "structlongnumber");
        if (roots.isEmpty()) {
            return;
        }
        TreeNode root = node(roots.get(0));
        getPageCache().put(TreeTemplateHelper.ROOT_ID, root.getId());
        getPageCache().put(TreeTemplateHelper.ROOT_LONG_NUMBER, root.getLongNumber());
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        loadChildren(root);
        getTreeListView().getTreeView().addNode(root);
    }

    private TreeNode node(DynamicObject row) {
        TreeNode node = new TreeNode(row.getLong("parentorg") == 0L ? null : row.getString("parentorg"),
                row.getString("id"), row.getString("name"));
        node.setLongNumber(row.getString("structlongnumber"));
        node.setData(row.getString("id"));
        return node;
    }

    /** Loads the children of a node once; the new nodes. */
    private List<TreeNode> loadChildren(TreeNode parent) {
        List<TreeNode> added = new ArrayList<>();
        if (parent.getChildren() != null) {
            return added;
        }
        parent.setChildren(new ArrayList<>());
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(NODE_FIELDS,
                new QFilter[] {getSearchTreeStructFilter(), new QFilter("parentorg", "=", Long.valueOf(parent.getId()))},
                "structlongnumber");
        setOrgLeaf(rows, "parentorg");
        for (DynamicObject row : rows) {
            TreeNode child = node(row);
            child.setLeaf(row.getBoolean("isleaf"));
            parent.addChild(child);
            added.add(child);
        }
        parent.setLeaf(added.isEmpty());
        return added;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), String.valueOf(e.getNodeId()));
        if (node != null) {
            getTreeListView().getTreeView().addNodes(loadChildren(node));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(String.valueOf(e.getNodeId()));
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), String.valueOf(e.getNodeId()));
        if (node != null) {
            getTreeListView().getTreeView().focusNode(node);
        }
        ((IListView) getView()).refresh();
    }

    /** Finds the first org of the tree whose name holds the text, loads its branch and clicks it. */
    @Override
    public void search(SearchEnterEvent e) {
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(NODE_FIELDS,
                new QFilter[] {getSearchTreeStructFilter(), getOrgTreeFilter(),
                    new QFilter("adminorg.name", "like", "%" + e.getText() + "%")}, "structlongnumber");
        List<TreeNode> nodes = new ArrayList<>();
        rows.forEach(row -> nodes.add(node(row)));
        OrgTreeSearchParam param = new OrgTreeSearchParam(e.getText(), (ListView) getView());
        if (nodes.isEmpty()) {
            finishSearch(param, nodes, true);
            return;
        }
        queryTreeNodeChildrenByStructNumbers(param, new ArrayList<>(), nodes.get(0));
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodes.get(0).getId());
        getTreeListView().getTreeView().treeNodeClick(node.getParentid(), node.getId());
    }

    /** Ends a search that found nothing. */
    public void finishSearch(OrgTreeSearchParam param, List<TreeNode> nodes, boolean isFirstSearch) {
        if (nodes == null || nodes.isEmpty()) {
            getView().showTipNotification("没有找到“" + param.getText() + "”。");
        }
    }

    public void focusNodeAfterSearch(OrgTreeSearchParam param, TreeNode node) {
        param.getTreeView().focusNode(node);
        getTreeModel().setCurrentNodeId(node.getId());
    }

    /** Loads the branch of the tree down to the node: the children of each of its ancestors. */
    public void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam param, List<String> structNumbers,
            TreeNode node) {
        TreeView treeView = getTreeListView().getTreeView();
        String[] numbers = node.getLongNumber() == null ? new String[0] : node.getLongNumber().split("!");
        List<TreeNode> added = new ArrayList<>();
        TreeNode current = getTreeModel().getRoot();
        for (int i = 1; i < numbers.length && current != null; i++) {
            added.addAll(loadChildren(current));
            String longNumber = String.join("!", Arrays.copyOfRange(numbers, 0, i + 1));
            current = current.getChildren().stream().filter(child -> longNumber.equals(child.getLongNumber()))
                    .findFirst().orElse(null);
        }
        treeView.addNodes(added);
    }

    /** Marks each row "isleaf" when no structure row has it as parent. */
    public void setOrgLeaf(DynamicObjectCollection rows, String parentField) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        Map<Long, Boolean> hasChildren = new HashMap<>();
        HRBaseDaoFactory.getInstance(getEntityName()).queryColl("parentorg.id parentorg",
                new QFilter[] {getSearchTreeStructFilter(), new QFilter("parentorg", "in", ids)}, null)
                .forEach(row -> hasChildren.put(row.getLong("parentorg"), Boolean.TRUE));
        rows.forEach(row -> row.set("isleaf", !hasChildren.containsKey(row.getLong("id"))));
    }

    /** The current rows of the admin structure; disabled orgs only when "chkshowdisable" is ticked. */
    public QFilter getSearchTreeStructFilter() {
        QFilter filter = new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT)
                .and("iscurrentversion", "=", "1");
        if (!"true".equals(getPageCache().get("chkshowdisable"))) {
            filter.and("enable", "=", "1");
        }
        return filter;
    }

    /** The structure rows under the tree's root. */
    public QFilter getOrgTreeFilter() {
        String rootLongNumber = getPageCache().get(TreeTemplateHelper.ROOT_LONG_NUMBER);
        if (rootLongNumber == null) {
            DynamicObjectCollection roots = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(NODE_FIELDS,
                    new QFilter[] {getSearchTreeStructFilter(), new QFilter("parentorg", "is null", null)}, null);
            rootLongNumber = roots.isEmpty() ? "" : roots.get(0).getString("structlongnumber");
            getPageCache().put(TreeTemplateHelper.ROOT_LONG_NUMBER, rootLongNumber);
        }
        return new QFilter("structlongnumber", "like", rootLongNumber + "%");
    }

    /** The admin-org versions that are in effect at the date: current records valid then. */
    public QFilter getDataStatusAndBSedFilter() {
        Date date = getDateParam();
        return new QFilter("iscurrentversion", "=", "1").and("datastatus", "in", new String[] {"1", "2"})
                .and("bsed", "<=", date).and("bsled", ">=", date);
    }

    /** The user's admin-org permission with subtrees; kept in the page cache. */
    public AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("structproject", AdminOrgConstants.ADMINORG_STRUCT);
        AuthorizedOrgResultWithSub perm = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub", new Object[] {
                    RequestContext.get().getCurrUserId(), "homs", getView().getEntityId(), PERM_ITEM_QUERY, "boid",
                    customParam});
        getPageCache().put("perm_org_result_withsub", SerializationUtils.toJsonString(perm));
        return perm;
    }

    /** The orgs under the current node that the user may see. */
    @Override
    public void setFilter(SetFilterEvent e) {
        Object nodeId = getTreeModel().getCurrentNodeId();
        TreeNode node = nodeId == null ? null : OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId.toString());
        if (nodeId != null && isInCludeChild() && node != null && node.getLongNumber() != null) {
            e.getQFilters().add(new QFilter("structlongnumber", "like", node.getLongNumber() + "%"));
        } else if (nodeId != null) {
            Long id = Long.valueOf(nodeId.toString());
            e.getQFilters().add(new QFilter("id", "=", id).or("parentorg", "=", id));
        }
        AuthorizedOrgResult perm = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[] {
                    RequestContext.get().getCurrUserId(), "homs", getView().getEntityId(), PERM_ITEM_QUERY,
                    getListPermProKey(), new HashMap<String, Object>()});
        if (!perm.isHasAllOrgPerm()) {
            e.getQFilters().add(new QFilter(getListPermProKey(), "in", perm.getHasPermOrgs()));
        }
        e.setOrderBy("structlongnumber");
    }
}
