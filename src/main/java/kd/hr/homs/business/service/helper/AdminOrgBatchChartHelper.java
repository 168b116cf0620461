/*
 * Validates the organizations picked in a split chart on a batch bill. checkSplitOrg collects
 * every error message rather than stopping at the first one. It relies on getMergeSplitOrgs to
 * gather the organizations already used by the bill's merge and split rows.
 * queryAdminOrgByOrgIdSet loads organizations by id and sets a caller-supplied AtomicBoolean when
 * any of them has no parent.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.model.OrgChartCheckVO;

/**
 * 拆分组织图的校验。
 */
public class AdminOrgBatchChartHelper {

    private AdminOrgBatchChartHelper() {
    }

    /**
     * 拆分校验：要有拆分后组织，参与的组织须已启用，且不在本单其他合并、拆分中
     */
    public static List<String> checkSplitOrg(DynamicObject billDy, List<OrgChartCheckVO> orgs, Long splitOriginId) {
        List<String> messages = new ArrayList<>();
        // Fewer than two picked organizations adds this message, but checking goes on, so the list
        // can hold several messages; an empty result means the split passed.
        if (orgs.size() < 2) {
            messages.add(ResManager.loadKDString("请选择拆分后组织。", "AdminOrgBatchChartHelper_0", "odc-homs-business"));
        }
        // Passing null as the merge id counts every merge row. Only the split row being edited is
        // left out, so its own organizations are not reported as used elsewhere.
        Map<Long, String> used = getMergeSplitOrgs(billDy, null, splitOriginId);
        for (OrgChartCheckVO org : orgs) {
            // Only an enable value of exactly "1" counts as enabled; null or any other value
            // produces the disabled message.
            if (!"1".equals(org.getEnable())) {
                messages.add(ResManager.loadKDString("组织“%s”已停用，请重新选择。", "AdminOrgBatchChartHelper_1",
                        "odc-homs-business", org.getName()));
            }
            if (used.containsKey(org.getOrgId())) {
                messages.add(ResManager.loadKDString("组织“%s”已在本单的合并或拆分中，请重新选择。",
                        "AdminOrgBatchChartHelper_2", "odc-homs-business", org.getName()));
            }
        }
        return messages;
    }

    /**
     * 单据合并、拆分分录中的组织（id 与名称），不含正在编辑的那条合并或拆分
     */
    static Map<Long, String> getMergeSplitOrgs(DynamicObject billDy, Long mergeOriginId, Long splitOriginId) {
        Map<Long, String> orgs = new HashMap<>(16);
        for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity_merge")) {
            // A null id keeps every row; otherwise the row whose origin id equals it is skipped.
            // The map is keyed by id, so an organization found in several rows appears once, with
            // the last name read.
            if (mergeOriginId == null || row.getLong("merge_origin_id") != mergeOriginId) {
                addOrg(orgs, row.getDynamicObject("merge_target_org"));
                row.getDynamicObjectCollection("to_merge_org").forEach(org -> addOrg(orgs, org.getDynamicObject("fbasedataid")));
            }
        }
        for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity_split")) {
            if (splitOriginId == null || row.getLong("split_origin_id") != splitOriginId) {
                addOrg(orgs, row.getDynamicObject("to_split_org"));
                row.getDynamicObjectCollection("split_target_org").forEach(org -> addOrg(orgs, org.getDynamicObject("fbasedataid")));
            }
        }
        return orgs;
    }

    /**
     * Null references are skipped, so empty target or source fields add nothing.
     */
    private static void addOrg(Map<Long, String> orgs, DynamicObject org) {
        if (org != null) {
            orgs.put(org.getLong("id"), org.getString("name"));
        }
    }

    /**
     * 按 id 查询行政组织；其中有根组织（无上级）时置 isRoot
     */
    public static DynamicObject[] queryAdminOrgByOrgIdSet(Set<Long> orgIds, AtomicBoolean isRoot) {
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorgdetail").query("id,boid,name,parentorg",
                new QFilter[] {new QFilter("id", "in", orgIds)});
        for (DynamicObject org : orgs) {
            // A parent id of 0 means the organization has no parent. The flag is only ever set to
            // true and never cleared, so the caller must pass it in as false; once any root is
            // found it stays true.
            if (org.getLong("parentorg.id") == 0L) {
                isRoot.set(true);
            }
        }
        return orgs;
    }
}
