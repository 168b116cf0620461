/*
 * Holds the shared state for one batch validation of imported organization changes. Two static
 * ThreadLocals pass the current row and its BO to validators, so each worker thread must set them
 * before calling validate. Package-private maps and sets are filled by code in this package, and
 * their getters return the live collections. Costly lookups are computed on first access with
 * double-checked locking on the instance: the person service, position counts, permission results
 * and the sub-organization map. Each result is then reused for the rest of the batch, whatever
 * arguments later calls pass.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

public class ImportValidationModel {

    /**
     * Static, so one slot per thread is shared by every model instance; a validator sees whichever
     * row its own thread set last.
     */
    static ThreadLocal<MultiSheetRowData> rowData = new ThreadLocal<>();

    /**
     * Per-thread slot for the ImportValidationOrgBO of the row being checked; like rowData, it is
     * not tied to this instance.
     */
    static ThreadLocal<ImportValidationOrgBO> importValidationOrgBO = new ThreadLocal<>();

    final Object lock = new Object();
    int curBatchNo = 0;
    /**
     * 当前批次变更日期
     */
    private Date effDate;
    /**
     * 变更类型字典信息 key:id, value:dynamicObject
     */
    Map<Long, DynamicObject> changeTypeInfo;
    /**
     * 审批中的单据中的组织编码
     */
    Set<String> applyingOrgNumbers = Sets.newHashSetWithExpectedSize(16);
    /**
     * 审批中的单据中的组织名称，通过父组织id分组收集
     */
    Map<Long, Map<String, Set<String>>> applyingOrgNameUnderParent = Maps.newHashMapWithExpectedSize(16);
    /**
     * 审批中单据中按变更类型分组的组织id
     */
    Map<Long, Set<Long>> applyingChgTypeOrgMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * 申请中单据的组织信息，key:组织id
     */
    Map<Long, OrgInfoVO> applyingChgOrgMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 单据编码和组织的关系
     * key:billNo   value：org id
     */
    Map<String, Set<Long>> billNoOrgMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * 本次导入excel中，按变更类型存储 变更类型 和 组织id集合 关系，变更类型是key。
     * key:changtypeId , value:orgids
     */
    Map<Long, Set<Long>> curExcelChgTypeOrgMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * 本次导入excel中，分录编码和变更类型的对应关系
     */
    Map<String, Long> entryNumberChgTypeMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * 本次导入excel中待停用的组织id
     */
    Set<Long> stopUseOrgInCurExcel = Sets.newHashSetWithExpectedSize(16);

    /**
     * table中新增的编码，和底库组织是否存在重复编码
     * list有值，则存在相同编码，没有则不存在
     */
    Map<String, List<DynamicObject>> curBatchNewNumberExistInDb =  Maps.newHashMapWithExpectedSize(2);
    /**
     * 本批excel中的底库下级组织名称，按父级组织进行分组
     */
    Map<Long, Map<String, Set<OrgNameBean>>> curBatchUnderParentOrgNameSetMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * 批次对应的组织中的信息，key组织id，value组织
     */
    Map<Long, DynamicObject> curBatchChgOrgInfoInDB = Maps.newHashMapWithExpectedSize(16);
    /**
     * 批次对应的组织中的子组织的数据集合，Map的key就是父数据dyn的id
     */
    Map<Long, List<DynamicObject>> curBatchOrgChildrenMap = Maps.newHashMapWithExpectedSize(0);

    /**
     * 当前excel文件中的新的组织编码集合
     */
    Set<String> curExcelNewNumbers = Sets.newHashSetWithExpectedSize(16);
    /**
     * 当前excel文件中的组织名称，按父级组织进行分组
     */
    Map<String, Map<String, Set<String>>> curExcelUnderParentOrgNameSetMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 新建/编辑组织编码和名称的组合关系
     */
    Map<Pair<String, String>, MultiSheetRowData> newAddOrgNumberNamePairMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 组织形态id和类型id的对应关系
     */
    Map<Long, Long> orgTypeAndTypeStdMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * Read through getOrgTypeStdIdAndTypeNameMap; it maps a Long id to a list of type names.
     */
    Map<Long, List<String>> orgTypeStdIdAndTypeNameMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * 当前excel下所有组织的缓存
     */
    Map<String, MultiSheetRowData> curExcelOrgCache = Maps.newHashMapWithExpectedSize(16);
    /**
     * 本次导入excel中的上下级父子关系，用于停用
     * key:父组织编码    value：子组织编码集合
     */
    Map<String, Set<String>> parentNumberAndChildrenNumberMapInExcel = Maps.newHashMapWithExpectedSize(16);
    /**
     * 当前excel中的关系数据
     */
    Map<String, List<CoopInfoModel<String>>> curExcelAffiliationRelInfos = Maps.newHashMapWithExpectedSize(16);

    /**
     * 城市与公司区域的对应关系
     */
    Map<Long, Long> cityCompanyareaMapDB = Maps.newHashMapWithExpectedSize(16);

    /**
     * BOS组织编码
     */
    Set<String> bosOrgNumbers = Sets.newHashSetWithExpectedSize(16);

    /**
     * 父组织的id和父组织对应的信息
     */
    Map<Long, DynamicObject> parentBoIdToDyn = Maps.newHashMapWithExpectedSize(16);

    /**
     * 在途单据中的组织信息
     */
    Map<Long, OrgInfoVO> inWayOrgBoIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 本excel内，待被停用的组织（包括直接待停用和停用上级连带体现的）
     */
    Set<Long> inCurCellTobeDiSabledOrg = Sets.newHashSetWithExpectedSize(16);

    /**
     * Null until setEntity2BaseData is called; the getter returns the same map reference.
     */
    private Map<String, Set<Long>> entity2BaseData;

    /**
     * volatile makes the double-checked lazy initialization publish a fully built result to other
     * threads.
     */
    private volatile AuthorizedOrgResult permResult;
    private volatile HasPermOrgResult hrPermResult;

    /**
     * Built once from the first disable set passed in; it maps an organization id to the ids of
     * its enabled sub-organizations.
     */
    private volatile Map<Long, Set<Long>> disableAllSubOrgMap;

    private volatile Map<Long, List<String>> orgIdPersonMap;
    private volatile Map<Long, Long> positionCount;

    /**
     * Primitive, so 0 until setOrg; the disable check passes it as the business org for the person
     * service and the system parameter.
     */
    private long org;
    private String orgName;


    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public Map<String, Set<Long>> getEntity2BaseData() {
        return entity2BaseData;
    }

    public void setEntity2BaseData(Map<String, Set<Long>> entity2BaseData) {
        this.entity2BaseData = entity2BaseData;
    }

    /**
     * orgIds and buOrgId are used only by the call that fills the cache. If the service returns
     * null, the field stays null and the next call asks again.
     */
    public Map<Long, List<String>> getOrgIdPersonMap(Set<Long> orgIds, Long buOrgId) {
        if (this.orgIdPersonMap == null) {
            synchronized (this){
                if (this.orgIdPersonMap == null){
                    this.orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(orgIds, buOrgId);
                }
            }
        }

        return this.orgIdPersonMap;
    }

    public Map<Long, Long> getOrgIdPositionMap(Set<Long> orgIds){
        if (this.positionCount == null) {
            synchronized (this){
                if (this.positionCount == null){
                    // Copies orgIds into a new list for the helper, so orgIds must not be null on
                    // the first call.
                    this.positionCount = OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList<>(orgIds));
                }
            }
        }
        return this.positionCount;
    }

    /**
     * Takes no arguments, so every caller in a batch shares one authorized-org result.
     */
    public AuthorizedOrgResult getPermResult() {
        if (this.permResult == null) {
            synchronized (this){
                if (this.permResult == null) {
                    this.permResult = ImportValidationHelper.getAuthorizedOrgResult();
                }
            }
        }
        return permResult;
    }

    public HasPermOrgResult getHrPermResult() {
        if (this.hrPermResult == null) {
            synchronized (this){
                if (this.hrPermResult == null) {
                    this.hrPermResult = OrgPermHelper.getHRPermOrg();
                }
            }
        }
        return hrPermResult;
    }

    /**
     * Like the other lazy getters, later calls return the cached map even when orgList differs.
     */
    public Map<Long, Set<Long>> getDisableAllSubOrgMap(Set<Long> orgList) {
        if (this.disableAllSubOrgMap == null) {
            synchronized (this){
                if (this.disableAllSubOrgMap == null) {
                    this.disableAllSubOrgMap = ImportValidationHelper.getDisableAllSubOrgMap(orgList);
                }
            }
        }
        return disableAllSubOrgMap;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    /**
     * Returns the live map, so changes through it alter the shared batch state.
     */
    public Map<String, List<DynamicObject>> getCurBatchNewNumberExistInDb() {
        return curBatchNewNumberExistInDb;
    }

    public Map<Long, List<DynamicObject>> getCurBatchOrgChildrenMap() {
        return curBatchOrgChildrenMap;
    }


    public Map<Long, DynamicObject> getChangeTypeInfo() {
        return changeTypeInfo;
    }

    public void setChangeTypeInfo(Map<Long, DynamicObject> changeTypeInfo) {
        this.changeTypeInfo = changeTypeInfo;
    }


    public Map<Long, OrgInfoVO> getApplyingChgOrgMap() {
        return applyingChgOrgMap;
    }


    public Map<Long, Set<Long>> getCurExcelChgTypeOrgMap() {
        return curExcelChgTypeOrgMap;
    }

    public Map<String, Long> getEntryNumberChgTypeMap() {
        return entryNumberChgTypeMap;
    }


    public Set<String> getCurExcelNewNumbers() {
        return curExcelNewNumbers;
    }


    public Map<String, Map<String, Set<String>>> getCurExcelUnderParentOrgNameSetMap() {
        return curExcelUnderParentOrgNameSetMap;
    }

    public Map<Long, Long> getOrgTypeAndTypeStdMap() {
        return orgTypeAndTypeStdMap;
    }

    public Map<Long, List<String>> getOrgTypeStdIdAndTypeNameMap() {
        return orgTypeStdIdAndTypeNameMap;
    }

    public Map<String, MultiSheetRowData> getCurExcelOrgCache() {
        return curExcelOrgCache;
    }

    public Map<String, Set<String>> getParentNumberAndChildrenNumberMapInExcel() {
        return parentNumberAndChildrenNumberMapInExcel;
    }
}
