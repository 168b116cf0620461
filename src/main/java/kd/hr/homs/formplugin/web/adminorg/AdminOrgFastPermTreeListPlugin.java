/*
 * Loads the permission-filtered administrative organization tree beside the quick-create list,
 * adds list filters, and provides a show-disabled filter popup and node search. After the
 * searchnode operation it reads the searchnode and delnode ids from the page cache. It refreshes
 * or removes the old node, then selects the searched node, taking it from the loaded tree when
 * present and otherwise querying the structure entity and lazily loading its ancestors. Lazy
 * loading works through a queue of candidate nodes, expanding or querying parents until one
 * appears in the tree, and stores the remaining queue as JSON under org_searchNode.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * @Description 行政组织-快速创建页面组织树加载插件
 */
public class AdminOrgFastPermTreeListPlugin extends AdminOrgPermTreeListBase {
    /**
     * The aliases (id, boid, name, parentorg) are the names searchNodeById reads back from each
     * row, so renaming an alias here breaks that lookup.
     */
    private static final String CUR_SUB_TREE_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg.name name, parentorg.id parentorg, structlongnumber, " +
            "isleaf, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag";
    private static final String ORG_SEARCH_NODE = "org_searchNode";
    public AdminOrgFastPermTreeListPlugin() {
        // The tree model is built from the administrative structure entity and the administrative
        // main entity; the three flags are passed straight to OrgTreeModel.
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        super.filterColumnSetFilter(event);
        String fieldName = event.getFieldName();
        // Only the parent-organization name column gets the extra restriction. Users without
        // all-organization permission see only parents whose boid falls under their permitted
        // structure long numbers, and only current versions.
        if ("parentorg.name".equals(fieldName)) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                QFilter dataPermFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid");
                dataPermFilter.and("iscurrentversion", "=", Character.valueOf('1'));
                event.setSpecialDataPermQFilter(dataPermFilter);
            }
        }
    }

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The data-status filter is added after the base filters, so it narrows whatever the
        // parent class already set.
        setFilterEvent.getQFilters().add(this.getDataStatusAndBSedFilter());
    }


    public Date getDateParam() {
        // Before the model has data, the current time is used, so the tree is dated today until
        // searchdate holds a value.
        if (this.getModel().isDataLoaded()) {
            return (Date)getModel().getValue("searchdate");
        } else {
            return new Date();
        }
    }

    public boolean isInCludeChild() {
        return this.getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    @Override
    public void initialize() {
        super.initialize();

        // The cast fails with ClassCastException if billlistap is not a BillList. The flexpanelap3
        // panel is hidden only when the list shows homs_adminorgdetail.
        String billFormId = ((BillList)this.getView().getControl("billlistap")).getBillFormId();
        if (HRStringUtils.equalsIgnoreCase(billFormId, "homs_adminorgdetail")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
        }
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // The key is lower-cased with Locale.ROOT, so the match ignores case regardless of the
        // user's locale.
        if ("btntreefilter".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            FormShowParameter formShowParameter = this.showAdminOrgTreeFilterDialog();
            if (formShowParameter == null) {
                return;
            }

            // The current show-disabled state is passed from the page cache so the popup opens
            // with it; the value is null if it was never cached.
            String chkShowDisable = this.getPageCache().get("chkshowdisable");
            formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
            getView().showForm(formShowParameter);
        }

    }

    /**
     * Builds a floating popup of 140x50 px anchored right-center of the filter button, with a
     * localized caption; the caller decides whether to show it.
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("homs_orgtreefiter");
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用", "AdminOrgFastPermTreeListPlugin_0",
                "odc-homs-formplugin", new Object[0]));
        return formShowParameter;
    }

    /**
     * List data permission is checked on the boid field.
     */
    protected String getListPermProKey(){
        return "boid";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        /*
         * 节点查询-搜索当前节点
         * 1.清理根节点与结构长编码缓存
         */
        if (HRStringUtils.equals(operateKey, "searchnode")) {
            // Clears the cached root and structure long numbers so the next tree load recomputes
            // them instead of reusing stale values.
            TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
            String nodeIdStr = getView().getPageCache().get("searchnode");
            String delNodeIdStr = getView().getPageCache().get("delnode");
            if (HRStringUtils.isEmpty(nodeIdStr)) {
                return;
            }
            // 重命名或禁用，更新树节点文本
            DynamicObject dynamicObject = AdOrgRepository.getInstance().queryByPk("id,name", Long.parseLong(delNodeIdStr));
            if (dynamicObject != null){
                TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), delNodeIdStr);
                if (treeNode != null){
                    treeNode.setText(dynamicObject.getString("name"));
                }
            }
            // When the searched node differs from the old one, the old node is removed from the
            // view. If it was its parent's only child in the model, the parent is marked non-leaf
            // before the deletion.
            if (!HRStringUtils.equals(nodeIdStr, delNodeIdStr)){
                TreeView treeView = getTreeListView().getTreeView();
                TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), delNodeIdStr);
                if (treeNode != null && HRStringUtils.isNotEmpty(treeNode.getParentid())){
                    TreeNode parentNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), treeNode.getParentid());
                    if (parentNode != null && !CollectionUtils.isEmpty(parentNode.getChildren()) && parentNode.getChildren().size() == 1){
                        parentNode.setLeaf(false);
                    }
                }
                treeView.deleteNode(delNodeIdStr);
            }

            // The searchnode id must be numeric, otherwise parseLong throws.
            long nodeId = Long.parseLong(nodeIdStr);
            clickNodeById(nodeId);
        }

    }

    /**
     * 根据id查找树节点
     * 1.首先在当前树上查，如果树上没有就去数据库找
     * 2.组装数据点击当前节点id
     * @param orgId 组织id
     */
    private void clickNodeById(final long orgId) {
        // 首先查询树上是否存在
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), orgId);

        // A node already loaded is clicked, made the current node, focused, and then the list is
        // refreshed for it.
        if (treeNode != null) {
            TreeView treeView = getTreeListView().getTreeView();
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            ITreeListView treeListView = getTreeListView();
            treeListView.getTreeModel().setCurrentNodeId(treeNode.getId());
            treeListView.getTreeView().focusNode(treeNode);
            // 刷新当前列表
            getView().invokeOperation("refresh");
        } else { // 数据库查询
            // The node is not on the loaded tree, so it is looked up in the database, and the
            // cached searchnode id is dropped so later operations do not reuse it.
            searchNodeById(orgId);
            getView().getPageCache().remove("searchnode");
        }
    }

    private void searchNodeById(final long orgId) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // Matches the organization id together with the search structure filter and the tree
        // filter. If no row is found the method returns without selecting anything.
        QFilter idFilter = new QFilter("adminorg.id", "=", orgId);
        QFilter[] filters = new QFilter[]{idFilter, this.getSearchTreeStructFilter(), this.getOrgTreeFilter()};
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl(CUR_SUB_TREE_STRUCT_FIELDS, filters, (String)null);
        if (CollectionUtils.isEmpty(dynCol)) {
            return;
        }
        // 设置节点是否为叶子节点
        this.setOrgLeaf(dynCol, "parentorg");
        // Only the first row is used. The node's parent id, long number and boid come from the
        // aliased fields, and the long number drives the lazy ancestor loading below.
        DynamicObject dynamicObject = dynCol.get(0);
        TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"), String.valueOf(dynamicObject.getLong("id")), dynamicObject.getString("name"));
        treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
        treeNode.setData(dynamicObject.getString("boid"));
        treeNodes.add(treeNode);
        // Casting the view to ListView assumes this plugin runs on a list form.
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNode.getText(), (ListView)this.getView());
        // Loads any missing ancestors for the single queued node before it is added, clicked and
        // focused.
        this.searchFromLazyOrgTree(searchParam, treeNodes, true);
        TreeView treeView = getTreeListView().getTreeView();
        treeView.addNodes(treeNodes);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        searchParam.getTreeView().focusNode(treeNode);
        IFormView formView = searchParam.getFormView();
        if (formView instanceof ListView) {
            ITreeListView treeListView = ((ListView)formView).getTreeListView();
            treeListView.getTreeModel().setCurrentNodeId(treeNode.getId());
        }
    }

    private void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean isFirstSearch) {
        IPageCache pageCache = searchParam.getPageCache();
        TreeView treeView = getTreeListView().getTreeView();
        // Unchecks the previously selected node first, so only the found node ends up checked.
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
        // Starts the recursive search at depth 0 over the queued candidates.
        TreeNode node = this.searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, 0);
        if (node == null) {
            this.finishSearch(searchParam, treeNodes, isFirstSearch);
        } else {
            // The node was found: the root is expanded, and the node is clicked only for a text
            // search (clickNode set, not by id).
            treeView.expand(searchParam.getRootNode().getId());
            if (searchParam.isClickNode() && !searchParam.isSearchById()) {
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }

            searchParam.getCheckNodeIds().add(node.getId());
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            treeView.checkNode(node);
            this.focusNodeAfterSearch(searchParam, node);
            // In a text search the found head is dropped, so the cache keeps only the candidates
            // still to visit.
            if (!searchParam.isSearchById() && treeNodes != null && !treeNodes.isEmpty()) {
                treeNodes.remove(0);
            }
        }

        // An empty queue clears the cache entry; a search by id leaves the cache untouched.
        if (ObjectUtils.isEmpty(treeNodes) && !searchParam.isSearchById()) {
            pageCache.put("org_searchNode", (String)null);
        } else if (!searchParam.isSearchById()) {
            pageCache.put("org_searchNode", SerializationUtils.toJsonString(treeNodes));
        }

    }

    private TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, int recursionCount) {
        // Returns null for an empty queue or once the depth passes 20.
        if (!CollectionUtils.isEmpty(treeNodes) && recursionCount <= 20) {
            TreeNode node = treeNodes.get(0);
            if (node == null) {
                return null;
            } else {
                String parentId = node.getParentid();
                TreeNode parentNode = OrgTreeUtils.getNode(searchParam.getRootNode(), parentId);
                // If the parent is loaded and already holds the node, its ancestors are expanded
                // in reverse of the order expandParentNode collected them. Otherwise the missing
                // branch is queried and attached.
                if (OrgTreeUtils.isChildNode(parentNode, node)) {
                    Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
                    List<String> expendIds = Lists.newArrayListWithCapacity(16);
                    OrgTreeUtils.expandParentNode(searchParam, parentId, loopController, expendIds, 0);

                    for(int i = expendIds.size() - 1; i >= 0; --i) {
                        searchParam.getTreeView().expand(expendIds.get(i));
                    }
                } else {
                    this.queryTreeNodeWithParent(searchParam, node);
                }

                // Looks the node up again, since the expand or the query may have loaded it.
                node = OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId());
                if (node == null) {
                    // Still not loaded: the head is dropped together with every queued node whose
                    // long number starts with the head's long number plus "!". For example, head
                    // "01!02" removes "01!02!03" but keeps "01!020".
                    TreeNode removeNode = treeNodes.remove(0);
                    String subNodeLongNumber = removeNode.getLongNumber() + "!";
                    List<TreeNode> removeSubNodes = Lists.newArrayList();

                    for (TreeNode subNode : treeNodes) {
                        if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                            removeSubNodes.add(subNode);
                        }
                    }

                    treeNodes.removeAll(removeSubNodes);
                    return this.searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, recursionCount);
                } else {
                    return node;
                }
            }
        } else {
            return null;
        }
    }

    private void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        TreeNode curTreeNode = OrgTreeUtils.getNode(this.getTreeModel().getRoot(), currentNodeId.toString());
        String structLongNumber = node.getLongNumber();
        String notLoadParentLongNumber;
        int layerCount;
        // The current node id 999999999 takes the branch that splits on "!". For example "A!B!C"
        // yields layerCount 2 and loads from "A".
        if (StringUtils.equals("999999999", currentNodeId.toString())) {
            String[] splitedStructLongNumber = structLongNumber.split("!");
            layerCount = splitedStructLongNumber.length - 1;
            notLoadParentLongNumber = splitedStructLongNumber[0];
        } else {
            // Otherwise the prefix length runs one fixed-width segment past the current node. A
            // node whose long number is shorter than that is not below the current node, so
            // nothing is loaded.
            int nextLongNumberLength = curTreeNode.getLongNumber().length() + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
            if (structLongNumber.length() < nextLongNumberLength) {
                return;
            }

            String newParentStructLongNumber = structLongNumber.substring(0, nextLongNumberLength);
            // 33 is the char code of '!', so this takes the last segment of the prefix, which is
            // the child-level number to load.
            notLoadParentLongNumber = newParentStructLongNumber.substring(newParentStructLongNumber.lastIndexOf(33) + 1);
            // Each remaining fixed-width segment after the prefix counts as one layer to load.
            layerCount = (structLongNumber.length() - newParentStructLongNumber.length()) / TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
        }

        List<String> structNumbers = new ArrayList();
        structNumbers.add(notLoadParentLongNumber);
        // layerCount is stored as a custom parameter before the query call that reads it.
        this.getView().getFormShowParameter().setCustomParam("layerCount", layerCount);
        this.queryTreeNodeChildrenByStructNumbers(searchParam, structNumbers, node);
    }

}
