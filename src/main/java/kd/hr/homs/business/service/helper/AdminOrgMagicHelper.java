/*
 * Builds the data for the graphical cube view of a batch adjustment bill and sends it to the
 * page's custom control, together with the node details. showOrgCubeView gathers the organisations
 * changed in each bill entry, walks from each one up to the root using the adjusted parents, fills
 * manager names through setOrgInfo and adds the change-type legend from getOrgChangeTypeVo.
 * refreshOrgCubeView redraws with the root kept in the page cache, and returnToList switches the
 * page back to the adjustment list.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * 批量调整单的图形化（立方视图）与组织图节点的显示信息。
 */
public class AdminOrgMagicHelper {

    private AdminOrgMagicHelper() {
    }

    /**
     * 节点的负责人：组织在该日期已任职的负责人
     */
    public static void setOrgInfo(List<OrgCubeTreeNode> nodes, Date date) {
        HRBaseServiceHelper chargePersonHelper = new HRBaseServiceHelper("hrpi_chargeperson");
        for (OrgCubeTreeNode node : nodes) {
            // One query per node; the node id string is parsed back into the organisation id.
            QFilter filter = new QFilter("adminorg", "=", Long.valueOf(node.getId()));
            // With a date, charge persons whose start date is on or before it, or who have no
            // start date, are counted; without one, all of the organisation's charge persons are
            // listed.
            if (date != null) {
                filter.and(new QFilter("bsed", "<=", date).or("bsed", "is null", null));
            }
            StringJoiner managers = new StringJoiner("、");
            chargePersonHelper.queryOriginalCollection("name", filter.toArray())
                    .forEach(person -> managers.add(person.getString("name")));
            node.setManagerName(managers.toString());
            // The image is always cleared, so nodes show names only.
            node.setManagerImg("");
        }
    }

    /**
     * 图例：各变动类型的编码与名称
     */
    public static Object getOrgChangeTypeVo() {
        HRBaseServiceHelper changeTypeHelper = new HRBaseServiceHelper("haos_orgchangetype");
        List<Map<String, String>> legend = new ArrayList<>();
        // One load per enum constant, in enum order; a type missing from the database keeps its
        // code with an empty name.
        for (ChangeTypeEnum type : ChangeTypeEnum.values()) {
            DynamicObject changeType = changeTypeHelper.loadSingle(type.getId());
            Map<String, String> item = new LinkedHashMap<>();
            item.put("number", type.getNumber());
            item.put("name", changeType == null ? "" : changeType.getString("name"));
            legend.add(item);
        }
        return legend;
    }

    /**
     * 立方视图：单据中调整的组织及其到根组织（rootId 为 0 时取平台根组织）的上级链，按调整后的上级
     */
    public static void showOrgCubeView(IFormView view, long rootId, String eventName, String status) {
        DynamicObject billDy = view.getModel().getDataEntity(true);
        // A root of 0 means no root was chosen, so the platform root is used.
        long root = rootId == 0L ? PlatformRootUtils.getLongRootIdOfPlatform() : rootId;
        boolean showNewName = billDy.getBoolean("display_chgorg");
        Map<Long, Long> newParents = new HashMap<>(16);
        Map<Long, String> newNames = new HashMap<>(16);
        Map<Long, String> changeTypes = new HashMap<>(16);
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            String prefix = entry.getPrefix() + "_";
            for (DynamicObject row : billDy.getDynamicObjectCollection(entry.getEntryKey())) {
                // Added rows hold the organisation in add_adminorg directly, while other entries
                // reference it and read its boid.
                long orgId = entry == BillEntryHelperEnum.ADD ? row.getLong("add_adminorg") : row.getLong(prefix + "adminorg.boid");
                // Entries are visited in enum order, so an organisation in several entries keeps
                // the change type of the last one.
                changeTypes.put(orgId, ChangeTypeEnum.getNumberById(entry.getChangeTypeId()));
                // Only added and reparented rows carry a new parent; only added and info-change
                // rows carry a new name.
                if (entry == BillEntryHelperEnum.ADD || entry == BillEntryHelperEnum.PARENT) {
                    newParents.put(orgId, row.getLong(prefix + "parentorg.boid"));
                }
                if (entry == BillEntryHelperEnum.ADD || entry == BillEntryHelperEnum.INFO) {
                    newNames.put(orgId, row.getString(prefix + "name"));
                }
            }
        }
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, OrgCubeTreeNode> nodes = new LinkedHashMap<>();
        for (Long changed : changeTypes.keySet()) {
            Long orgId = changed;
            // Climbs from each changed organisation, stopping at an id of 0 or null or at a node
            // already built, so shared ancestors are created once.
            while (orgId != null && orgId != 0L && !nodes.containsKey(orgId)) {
                DynamicObject org = orgHelper.loadSingle(orgId);
                String oldName = org == null ? null : org.getString("name");
                // The parent comes from the bill when it sets one, otherwise from the stored
                // record.
                Long parentId = newParents.containsKey(orgId) ? newParents.get(orgId)
                        : org == null ? null : org.getLong("parentorg.id");
                // The new name is shown when the bill asks for it; otherwise the stored name,
                // falling back to the new name for organisations not yet stored.
                String name = showNewName && newNames.get(orgId) != null ? newNames.get(orgId)
                        : oldName == null ? newNames.get(orgId) : oldName;
                // The root gets no parent, and unchanged ancestors get an empty change type; e.g.
                // 30 moved under 20, whose parent is root 10, yields 30 (parent 20), 20 (parent
                // 10), 10 (no parent).
                OrgCubeTreeNode node = new OrgCubeTreeNode(String.valueOf(orgId), name,
                        orgId == root || parentId == null ? null : String.valueOf(parentId),
                        changeTypes.getOrDefault(orgId, ""), "1");
                node.setOldName(oldName);
                nodes.put(orgId, node);
                // Reaching the root ends the climb even when the root has its own parent.
                orgId = orgId == root ? null : parentId;
            }
        }
        List<OrgCubeTreeNode> nodeList = new ArrayList<>(nodes.values());
        // Managers are taken as of the bill's last modification time.
        setOrgInfo(nodeList, billDy.getDate("modifytime"));
        Map<String, Object> data = new HashMap<>(4);
        data.put("root", String.valueOf(root));
        data.put("nodes", nodeList);
        data.put("changeTypeVo", getOrgChangeTypeVo());
        Map<String, Object> customData = new HashMap<>(8);
        customData.put("data", data);
        customData.put("eventName", eventName);
        customData.put("eventStatus", status);
        customData.put("code", "200");
        customData.put("errorMessage", "");
        CustomControl customControl = view.getControl("customcontrolap");
        customControl.setData(customData);
    }

    /**
     * 重新显示立方视图，根组织为切换过的根组织
     */
    public static void refreshOrgCubeView(IFormView view, String eventName, String status) {
        // The cache holds the root chosen with the exchange action; without it the platform root
        // is used.
        String root = view.getPageCache().get("exchange_root");
        showOrgCubeView(view, root == null ? 0L : Long.parseLong(root), eventName, status);
    }

    /**
     * 从立方视图回到调整列表
     */
    public static void returnToList(IFormView view) {
        // Marks the page as showing the list before the visible panels change.
        view.getPageCache().put("isList", "1");
        Container baseInfo = view.getControl("fs_baseinfo");
        baseInfo.setCollapse(false);
        view.setVisible(true, "chg_info");
        view.setVisible(false, "org_magic");
    }
}
