/*
 * Collects the data used to check batch organization-change bills: changes on bills that are not
 * yet in effect, counts of enabled positions per organization, names of on-duty people per
 * organization (optionally with its sub-organizations), and the joined names of the allowed root
 * organization types. Each public method runs its own queries and shares no state with the others,
 * so they can be called in any order. Organizations are passed in and returned as Long ids, and an
 * organization that has no positions or no people is left out of the result map rather than mapped
 * to zero or an empty list.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

/**
 * 组织变动批量调整单的校验数据：在途单据中的组织变动、组织下启用的岗位与在职人员。
 */
public class OrgBatchBillCheckHelper {

    /** 在途单据的审核状态：暂存、已提交、审核中 */
    private static final List<String> IN_WAY_STATUS = Arrays.asList("A", "B", "D");

    private OrgBatchBillCheckHelper() {
    }

    /**
     * 在途（未审核生效）的组织变动批量调整单中的组织变动
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        // Bill id to bill number, so that each entry found below can carry the number of the bill
        // it belongs to.
        Map<Long, String> billNos = new HashMap<>();
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        for (DynamicObject bill : billHelper.query("id,billno", new QFilter[] {new QFilter("billstatus", "in", IN_WAY_STATUS)})) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        List<OrgBatchCheckDto> dtos = new ArrayList<>();
        // Returning here means the entry query never runs with an empty id set when no bill has an
        // in-progress status.
        if (billNos.isEmpty()) {
            return dtos;
        }
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Only entries whose billid is one of the in-progress bills are read, so every lookup in
        // billNos below finds a number.
        for (DynamicObject entry : entryHelper.query("adminorg,parentorg,billid,name,changetype,tobedisableflag",
                new QFilter[] {new QFilter("billid", "in", billNos.keySet())})) {
            dtos.add(new OrgBatchCheckDto(entry.getLong("adminorg.id"), entry.getLong("adminorg.boid"),
                    entry.getLong("parentorg.id"), billNos.get(entry.getLong("billid")), entry.getString("name"),
                    entry.getLong("changetype.id"), entry.getBoolean("tobedisableflag")));
        }
        return dtos;
    }

    /**
     * 各行政组织（boid）下启用的岗位数
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> orgBoIds) {
        Map<Long, Long> counts = new HashMap<>();
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Only positions that are enabled and are the current version are counted.
        QFilter filter = new QFilter("adminorg", "in", orgBoIds).and("enable", "=", "1")
                .and("iscurrentversion", "=", "1");
        for (DynamicObject position : positionHelper.query("id,adminorg", filter.toArray())) {
            // merge adds one per position, so three positions under adminorg 10 give 10 -> 3; an
            // organization with no matching position gets no key at all.
            counts.merge(position.getLong("adminorg.id"), 1L, Long::sum);
        }
        return counts;
    }

    /**
     * 各行政组织（boid）下在职人员的姓名，includeSub 为是时含下级组织的人员
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgBoIds, boolean includeSub) {
        // Requested organization -> the set of organization ids whose people count for it: just
        // itself, or itself plus the ids from getOrgAndChildren when includeSub is true.
        Map<Long, Set<Long>> scopes = new HashMap<>();
        for (Long orgBoId : orgBoIds) {
            scopes.put(orgBoId, includeSub ? new HashSet<>(AdminOrgFastChgHelper.getOrgAndChildren(orgBoId))
                    : new HashSet<>(Arrays.asList(orgBoId)));
        }
        Set<Long> all = new HashSet<>();
        // All scopes are merged into one id set so the person service is called once, not once per
        // organization.
        scopes.values().forEach(all::addAll);
        // The remote service returns a plain Object, hence the unchecked cast to organization id
        // -> person names.
        Map<Long, List<String>> personByOrg = (Map<Long, List<String>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getOnDutyPersonNames", new Object[] {all});
        Map<Long, List<String>> names = new HashMap<>();
        scopes.forEach((orgBoId, scope) -> {
            List<String> persons = new ArrayList<>();
            // Names from every id in the scope are appended: with scope {1, 2} and a reply of 1 ->
            // [A], 2 -> [B], organization 1 gets [A, B]. The order follows the HashSet, and a
            // person can appear under several requested organizations whose scopes overlap.
            scope.forEach(id -> persons.addAll(personByOrg.getOrDefault(id, new ArrayList<>())));
            // Organizations whose scopes have no on-duty person are left out of the result.
            if (!persons.isEmpty()) {
                names.put(orgBoId, persons);
            }
        });
        return names;
    }

    /**
     * 各行政组织（boid）自身的在职人员姓名
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgBoIds, Long buOrgId) {
        // Same as the includeSub=false case: only each organization's own people are counted.
        return invokePersonService(orgBoIds, false);
    }

    /**
     * 根组织允许的行政组织类型名称，如“集团、公司”
     */
    public static String groupCompanyStr() {
        QFilter filter = new QFilter("id", "in", OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU);
        // Names of the configured organization types, joined with "、".
        return Arrays.stream(new HRBaseServiceHelper("haos_adminorgtype").query("name", filter.toArray()))
                .map(type -> type.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * 两者都为空，或为同一条记录
     */
    public static boolean dynIsSame(DynamicObject left, DynamicObject right) {
        // Both null gives true and exactly one null gives false. Otherwise the two match when
        // their primary keys are equal, even if the objects are different instances.
        if (left == null || right == null) {
            return left == right;
        }
        return Objects.equals(left.getPkValue(), right.getPkValue());
    }
}
