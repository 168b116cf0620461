/*
 * Static query helpers that feed the import validators. Each helper runs one or a few ORM queries
 * and reshapes the rows into maps keyed by id, boid, number, parent or language.
 * constructApplyingChgInfos fills six maps supplied by the caller, using the bills whose status is
 * in IN_WAY_STATUS and their entry rows. The row-level helpers read the current row from the
 * static ImportValidationModel.rowData holder, not from their argument. Raw cell text is read from
 * the row JSON along the path data, then main entity, then field, then part.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 导入校验所需数据的查询：行政组织（haos_adminorgdetail，当前记录 id 与 boid 相同，上级组织存上级的 boid）、
 * 在途的批量组织变动单（已提交、审核中）及其变动明细、组织类型、城市、协作关系。
 */
public final class ImportValidationHelper {

    /**
     * The entity holding admin org versions; it is queried here both for current records only and
     * for every version.
     */
    private static final String ADMINORG = "haos_adminorgdetail";

    /**
     * The bill statuses that queryApplyingChangeBill selects.
     */
    private static final List<String> IN_WAY_STATUS = Arrays.asList("B", "D");

    /**
     * The coopreltype value that batchGetOrgCoopInfo filters out.
     */
    private static final long AFFILIATION_REL_TYPE = 1010L;

    private ImportValidationHelper() {
    }

    /**
     * 体系管理组织可用的基础资料，按 id；enableOnly 时只取已启用的。
     */
    public static Map<Long, DynamicObject> queryBaseDataInfo(String entity, String fields, long orgId, boolean enableOnly) {
        // Starts from the base-data filter for orgId; enableOnly then narrows it further to enable
        // = 1.
        QFilter filter = BaseDataHelper.getBaseDataFilter(entity, orgId);
        if (enableOnly) {
            filter.and("enable", "=", "1");
        }
        Map<Long, DynamicObject> records = new HashMap<>();
        for (DynamicObject record : new HRBaseServiceHelper(entity).query(fields, filter.toArray())) {
            // Keyed by id, so each record appears once; for that reason, fields must include id.
            records.put(record.getLong("id"), record);
        }
        return records;
    }

    /**
     * 在途单据中的组织变动：新编码、上级组织下的名称、各变动类型的组织、各单据的组织、每条变动明细。
     */
    public static void constructApplyingChgInfos(Set<String> applyingOrgNumbers,
            Map<Long, Map<String, Set<String>>> applyingOrgNameUnderParent, Map<Long, Set<Long>> applyingChgTypeOrgMap,
            Map<String, Set<Long>> billNoOrgMap, Map<Long, OrgInfoVO> applyingChgOrgMap,
            Map<Long, OrgInfoVO> inWayOrgBoIdMap) {
        // Maps bill id to bill number, so that each entry row can be tagged with the number of its
        // bill.
        Map<Long, String> billNos = new HashMap<>();
        for (DynamicObject bill : queryApplyingChangeBill()) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        // With no bills in those statuses, the entry query is skipped and every out-map is left
        // untouched.
        if (billNos.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("billid", "in", billNos.keySet());
        for (DynamicObject entry : QueryServiceHelper.query("homs_batchorgentity",
                "id,billid,adminorg,adminorg.boid,parentorg,parentorg.boid,changetype,number,name,tobedisableflag",
                new QFilter[] {filter})) {
            String billNo = billNos.get(entry.getLong("billid"));
            // Both ids go through boId, so an org that is new in its bill is keyed by its own
            // entry id.
            long orgBoId = boId(entry, "adminorg");
            long parentBoId = boId(entry, "parentorg");
            // Blank numbers are skipped, so only entries that set a code add to
            // applyingOrgNumbers.
            if (HRStringUtils.isNotEmpty(entry.getString("number"))) {
                applyingOrgNumbers.add(entry.getString("number"));
            }
            ILocaleString name = entry.getLocaleString("name");
            // Names are collected by parent and then by language; an entry with no parent or no
            // name adds nothing. For example, the name {zh_CN: A, en_US: B} under parent 7 adds A
            // under 7/zh_CN and B under 7/en_US.
            if (parentBoId != 0L && name != null) {
                Map<String, Set<String>> names = applyingOrgNameUnderParent.computeIfAbsent(parentBoId, k -> new HashMap<>());
                name.forEach((lang, text) -> names.computeIfAbsent(lang, k -> new HashSet<>()).add(text));
            }
            // The same org boid is grouped both by its change type and by its bill number.
            applyingChgTypeOrgMap.computeIfAbsent(entry.getLong("changetype"), k -> new HashSet<>()).add(orgBoId);
            billNoOrgMap.computeIfAbsent(billNo, k -> new HashSet<>()).add(orgBoId);
            OrgInfoVO orgInfo = new OrgInfoVO(entry, billNo);
            // The same OrgInfoVO is stored under the entry id and under the org boid. A later
            // entry for the same org therefore replaces the earlier one in inWayOrgBoIdMap, while
            // applyingChgOrgMap keeps both.
            applyingChgOrgMap.put(entry.getLong("id"), orgInfo);
            inWayOrgBoIdMap.put(orgBoId, orgInfo);
        }
    }

    /**
     * The boid of the org an entry row refers to: that of its version, or the id itself when the org
     * is new in its bill.
     */
    private static long boId(DynamicObject entry, String field) {
        long boId = entry.getLong(field + ".boid");
        // A boid of 0 means the field has no boid. For example, adminorg.boid 0 with adminorg 55
        // yields 55.
        return boId != 0L ? boId : entry.getLong(field);
    }

    /**
     * 体系管理组织可用、已启用的行政组织类型：类型到类型标准、类型标准到类型名称、类型到类型记录。
     */
    public static void orgTypeAndTypeStdMap(Map<Long, Long> orgTypeAndTypeStdMap, Map<Long, List<String>> typeStdAndTypeNameMap,
            Map<Long, DynamicObject> orgTypeMap, long orgId) {
        // Covers enabled types only. Each type's name is appended to the list for its standard, so
        // two types T1 and T2 that share standard S give S -> [T1's name, T2's name].
        queryBaseDataInfo("haos_adminorgtype", "id,name,adminorgtypestd", orgId, true).forEach((typeId, type) -> {
            long stdId = type.getLong("adminorgtypestd.id");
            orgTypeAndTypeStdMap.put(typeId, stdId);
            typeStdAndTypeNameMap.computeIfAbsent(stdId, k -> new ArrayList<>()).add(type.getString("name"));
            orgTypeMap.put(typeId, type);
        });
    }

    /**
     * 行政组织的当前记录，按 id。
     */
    public static Map<Long, DynamicObject> batchQueryOrgInfoByIds(Set<Long> orgIds) {
        Map<Long, DynamicObject> orgs = new HashMap<>();
        // Selects all fields, so callers can read any column; ids that are not found simply have
        // no key in the result.
        for (DynamicObject org : new HRBaseServiceHelper(ADMINORG).query("*", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            orgs.put(org.getLong("id"), org);
        }
        return orgs;
    }

    /**
     * 使用这些编码的行政组织各版本，按编码。
     */
    public static Map<String, List<DynamicObject>> queryExistNumber(Set<String> numbers) {
        Map<String, List<DynamicObject>> versions = new HashMap<>();
        // An empty set returns at once, without running an "in" query that has no values.
        if (numbers.isEmpty()) {
            return versions;
        }
        // Returns every version, valid or not, grouped by number; bsled is fetched so callers can
        // compare the versions' end dates.
        for (DynamicObject version : QueryServiceHelper.query(ADMINORG, "id,number,bsled",
                new QFilter[] {new QFilter("number", "in", numbers)})) {
            versions.computeIfAbsent(version.getString("number"), k -> new ArrayList<>()).add(version);
        }
        return versions;
    }

    /**
     * 使用这些名称、在生效日期仍有效的行政组织版本：上级组织 -> 语言 -> 名称与失效日期。
     */
    public static Map<Long, Map<String, Set<OrgNameBean>>> queryExistName(Set<String> names, Date effDate) {
        Map<Long, Map<String, Set<OrgNameBean>>> nameMap = new HashMap<>();
        if (names.isEmpty()) {
            return nameMap;
        }
        // Keeps only versions whose bsled falls on or after effDate, meaning versions still valid
        // on that date.
        QFilter filter = new QFilter("name", "in", names).and("bsled", ">=", effDate);
        for (DynamicObject version : QueryServiceHelper.query(ADMINORG, "parentorg,name,bsled", new QFilter[] {filter})) {
            long parentId = version.getLong("parentorg");
            ILocaleString name = version.getLocaleString("name");
            // Rows without a parent (parent 0) and rows without a name are skipped, because
            // results are keyed by parent.
            if (parentId == 0L || name == null) {
                continue;
            }
            Map<String, Set<OrgNameBean>> langNames = nameMap.computeIfAbsent(parentId, k -> new HashMap<>());
            // Each language text is paired with the version's end date. For example, a version
            // under parent 3 named X until date D adds OrgNameBean(X, D) to the set for parent 3
            // and that language.
            name.forEach((lang, text) -> langNames.computeIfAbsent(lang, k -> new HashSet<>())
                    .add(new OrgNameBean(text, version.getDate("bsled"))));
        }
        return nameMap;
    }

    /**
     * 已启用的下级行政组织（当前记录），按上级组织。
     */
    public static Map<Long, List<DynamicObject>> queryChildrenOrgSpecInfo(Set<Long> parentIds) {
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject child : currentChildren(parentIds)) {
            // Grouped by parent id; a parent with no enabled current child gets no key, so callers
            // read the map with getOrDefault.
            children.computeIfAbsent(child.getLong("parentorg.id"), k -> new ArrayList<>()).add(child);
        }
        return children;
    }

    private static DynamicObject[] currentChildren(Collection<Long> parentIds) {
        // Shared by the one-level child lookup and by the walk in getDisableAllSubOrgMap; both
        // therefore see only current, enabled records.
        QFilter filter = new QFilter("parentorg", "in", parentIds).and("iscurrentversion", "=", "1")
                .and("enable", "=", "1");
        return new HRBaseServiceHelper(ADMINORG).query("id,name,parentorg,adminorgtype", filter.toArray());
    }

    /**
     * 城市所在的国家/地区，按城市。
     */
    public static Map<Long, Long> queryCityCompanyareaMap(Set<Long> cityIds) {
        Map<Long, Long> countries = new HashMap<>();
        // An empty set returns at once, without running the query.
        if (cityIds.isEmpty()) {
            return countries;
        }
        for (DynamicObject city : QueryServiceHelper.query("bd_admindivision", "id,country",
                new QFilter[] {new QFilter("id", "in", cityIds)})) {
            // Maps city id to country id; cities that are not found have no entry.
            countries.put(city.getLong("id"), city.getLong("country"));
        }
        return countries;
    }

    /**
     * 平台组织（bos_org）中已使用的这些编码。
     */
    public static Collection<String> queryBosOrgNumbers(Set<String> numbers) {
        Set<String> used = new HashSet<>();
        // Returns only those given numbers that already exist in bos_org; the result is a set, so
        // duplicate rows collapse into one.
        if (!numbers.isEmpty()) {
            QueryServiceHelper.query("bos_org", "number", new QFilter[] {new QFilter("number", "in", numbers)})
                    .forEach(org -> used.add(org.getString("number")));
        }
        return used;
    }

    /**
     * 行政组织的当前记录，按 boid。
     */
    public static Map<Long, DynamicObject> queryAdminOrgByBoId(Set<Long> boIds) {
        Map<Long, DynamicObject> orgs = new HashMap<>();
        // Current versions only, keyed by boid. If two rows share a boid, the later row overwrites
        // the earlier one.
        QFilter filter = new QFilter("boid", "in", boIds).and("iscurrentversion", "=", "1");
        for (DynamicObject org : new HRBaseServiceHelper(ADMINORG).query("boid,name,isvirtualorg,tobedisableflag,adminorgtype", filter.toArray())) {
            orgs.put(org.getLong("boid"), org);
        }
        return orgs;
    }

    /**
     * 当前行的行政组织编码：新增页签取编码，其他页签取所选行政组织的编码。
     */
    public static String getCurOrgNumber(ImportValidationModel importValidationModel) {
        // The current row is read from the static holder on ImportValidationModel.
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = rowData.getOpEntity();
        // On the add sheet the org is new, so its only code is the number typed in the row.
        if (HRStringUtils.equals("homs_batchorgentityadd", rowData.getMainEntity())) {
            return opEntity.getString("number");
        }
        DynamicObject org = opEntity.getDynamicObject("adminorg");
        // If the org reference did not resolve, this falls back to the raw number typed in the
        // cell, which is null when the column is absent.
        return org != null ? org.getString("number") : cell(rowData.getBillData(), rowData.getMainEntity(), "adminorg", "number");
    }

    /**
     * 当前行的上级行政组织编码：所选的上级组织，或表中填写的编码（可为本次新增的组织）。
     */
    public static String getParentOrgNumber(ImportValidationModel importValidationModel) {
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        DynamicObject parent = rowData.getOpEntity().getDynamicObject("parentorg");
        // Uses the same fallback as getCurOrgNumber: the resolved parent's number if there is one,
        // otherwise the raw cell text. This lets a parent that is added in the same import be
        // matched by its code.
        return parent != null ? parent.getString("number") : cell(rowData.getBillData(), rowData.getMainEntity(), "parentorg", "number");
    }

    /**
     * 组织现有的协作关系（不含隶属关系），按组织。
     */
    public static Map<Long, List<DynamicObject>> batchGetOrgCoopInfo(Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> coopInfos = new HashMap<>();
        // Selects current records with datastatus 1 and enable 1, and leaves out relations of
        // AFFILIATION_REL_TYPE; the results are grouped by org id.
        QFilter filter = new QFilter("org", "in", orgIds).and("iscurrentversion", "=", "1").and("datastatus", "=", "1")
                .and("enable", "=", "1").and("coopreltype", "!=", AFFILIATION_REL_TYPE);
        for (DynamicObject coop : new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam,sourcevid",
                filter.toArray())) {
            coopInfos.computeIfAbsent(coop.getLong("org.id"), k -> new ArrayList<>()).add(coop);
        }
        return coopInfos;
    }

    /**
     * 行中填写的编码与名称（未解析的原始值，清空的单元格为 "null"）。
     */
    public static ImportValidationOrgBO constructImportValidationOrgBO(ImportBillData billData, String mainEntity) {
        ImportValidationOrgBO orgBO = new ImportValidationOrgBO();
        // The main-entity object under data must be present, because only the field level below it
        // is null-checked.
        JSONObject data = billData.getData().getJSONObject("data").getJSONObject(mainEntity);
        orgBO.setNewNumber(data.getString("number"));
        // The name cell is a map from language to text. Only zh_CN and en_US are copied, and both
        // stay unset when the cell is absent.
        JSONObject name = data.getJSONObject("name");
        if (name != null) {
            orgBO.setNewChName(name.getString("zh_CN"));
            orgBO.setNewEnName(name.getString("en_US"));
        }
        // Each base-data column is copied as its raw number and name text, before any lookup, so
        // that validators can report what was typed.
        orgBO.setOldNumber(cell(billData, mainEntity, "adminorg", "number"));
        orgBO.setOldName(cell(billData, mainEntity, "adminorg", "name"));
        orgBO.setParentOrgNumber(cell(billData, mainEntity, "parentorg", "number"));
        orgBO.setParentOrgName(cell(billData, mainEntity, "parentorg", "name"));
        orgBO.setOrgTypeNumber(cell(billData, mainEntity, "adminorgtype", "number"));
        orgBO.setOrgTypeName(cell(billData, mainEntity, "adminorgtype", "name"));
        orgBO.setCorporateOrgNumber(cell(billData, mainEntity, "corporateorg", "number"));
        orgBO.setCorporateOrgName(cell(billData, mainEntity, "corporateorg", "name"));
        orgBO.setChangeSceneNumber(cell(billData, mainEntity, "changescene", "number"));
        orgBO.setChangeSceneName(cell(billData, mainEntity, "changescene", "name"));
        orgBO.setBeforeMergeNumber(cell(billData, mainEntity, "beforemerge_org", "number"));
        orgBO.setBeforeMergeName(cell(billData, mainEntity, "beforemerge_org", "name"));
        orgBO.setAfterMergeNumber(cell(billData, mainEntity, "aftermerge_org", "number"));
        orgBO.setAfterMergeName(cell(billData, mainEntity, "aftermerge_org", "name"));
        orgBO.setBeforeSplitNumber(cell(billData, mainEntity, "beforesplit_org", "number"));
        orgBO.setBeforeSplitName(cell(billData, mainEntity, "beforesplit_org", "name"));
        orgBO.setAfterSplitNumber(cell(billData, mainEntity, "aftersplit_org", "number"));
        orgBO.setAfterSplitName(cell(billData, mainEntity, "aftersplit_org", "name"));
        return orgBO;
    }

    /**
     * A part ("number" or "name") of a base-data cell of the row, or null when the column is absent.
     */
    private static String cell(ImportBillData billData, String mainEntity, String field, String part) {
        JSONObject cell = billData.getData().getJSONObject("data").getJSONObject(mainEntity).getJSONObject(field);
        // A present cell without the requested part also gives null.
        return cell == null ? null : cell.getString(part);
    }

    /**
     * 当前用户有数据权限的行政组织（boid）。
     */
    public static AuthorizedOrgResult getAuthorizedOrgResult() {
        // Permission is resolved on the boid field, so the result refers to org boids rather than
        // version ids.
        return AdminOrgBatchChgHelper.getOrgAuth(ADMINORG, "boid");
    }

    /**
     * 每个组织的全部已启用下级组织（当前记录）。
     */
    public static Map<Long, Set<Long>> getDisableAllSubOrgMap(Set<Long> orgIds) {
        Map<Long, Set<Long>> subOrgs = new HashMap<>();
        for (Long orgId : orgIds) {
            Set<Long> found = new HashSet<>();
            // A breadth-first walk: each org taken from the queue has its enabled current children
            // queried, one parent per query.
            Deque<Long> parents = new ArrayDeque<>();
            parents.add(orgId);
            while (!parents.isEmpty()) {
                for (DynamicObject child : currentChildren(Arrays.asList(parents.poll()))) {
                    // Set.add returns false for an id that was already found, so repeated children
                    // or a cycle never get queued twice, and the loop ends.
                    if (found.add(child.getLong("id"))) {
                        parents.add(child.getLong("id"));
                    }
                }
            }
            // The start org is included only if a descendant lists it as a child. For example, A
            // -> B -> C gives A: {B, C}.
            subOrgs.put(orgId, found);
        }
        return subOrgs;
    }

    /**
     * 在途（已提交、审核中）的批量组织变动单。
     */
    public static DynamicObject[] queryApplyingChangeBill() {
        // constructApplyingChgInfos reads only id and billno from these bills.
        return new HRBaseServiceHelper("homs_orgbatchchgbill").query("id,billno,effdt",
                new QFilter[] {new QFilter("billstatus", "in", IN_WAY_STATUS)});
    }
}
