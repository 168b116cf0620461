/*
 * Detects whether setting an imported row's parent org would make the superior-org chain return to
 * the row's own org. Three maps from org number to its parent relations are used, each list sorted
 * by start date. The first holds rows of the current Excel batch, taken from the model and
 * replaced whenever the batch number changes. The second holds enabled main-data history records
 * at the effective date, and the third holds relations from change bills still in process. The
 * last two are loaded once per instance, under the model's lock with a double check. A depth-first
 * walk up the parent links runs twice: first without pending bills, then with them, each pass with
 * its own message.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 协作关系成环校验
 *
 */
public class OrgCoopRelLoopValidator {

    private static final Log LOG = LogFactory.getLog(OrgCoopRelLoopValidator.class);
    private Map<String, List<CoopInfoModel<String>>> affiliationRelFromMainData;
    private Map<String, List<CoopInfoModel<String>>> affiliationRelFromApplyingChg;
    private Map<String, List<CoopInfoModel<String>>> affiliationRelInCurExcel;
    /**
     * Starts at Integer.MAX_VALUE so the first call normally sees a different batch number and
     * picks up that batch's Excel map.
     */
    private int curBatchNo = Integer.MAX_VALUE;
    private boolean inited = false;

    private void init(ImportValidationModel importValidationModel) {
        // Only the Excel map follows the batch; the main-data and pending maps below stay as first
        // loaded.
        if (curBatchNo != importValidationModel.curBatchNo) {
            curBatchNo = importValidationModel.curBatchNo;
            affiliationRelInCurExcel = importValidationModel.curExcelAffiliationRelInfos;
        }
        if (inited) {
            return;
        }
        // Checked again inside the lock so that, of several threads passing the first check
        // together, only one runs the two queries.
        synchronized (importValidationModel.lock) {
            if (inited) {
                return;
            }
            // 预先缓存主数据中的组织上下级关系, 只加载一次
            affiliationRelFromMainData = getAffiliationRelationInfoFromMainData(importValidationModel.getEffDate());

            // 在途单据中的组织上下级关系
            affiliationRelFromApplyingChg = getAffiliationRelationInfoFromApplyingOrg();

            inited = true;
        }
    }

    public List<CalibratorBean> validate(ImportValidationModel importValidationModel) {
        init(importValidationModel);

        String curOrgNumber = ImportValidationHelper.getCurOrgNumber(importValidationModel);
        String curParentOrgNumber = ImportValidationHelper.getParentOrgNumber(importValidationModel);
        // A row missing its own or its parent number has nothing to walk, so it yields an empty
        // list.
        if (HRStringUtils.isEmpty(curOrgNumber) || HRStringUtils.isEmpty(curParentOrgNumber)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return orgAffiliationLoopCheck(importValidationModel, curOrgNumber, curParentOrgNumber);
    }

    private List<CalibratorBean> orgAffiliationLoopCheck(ImportValidationModel importValidationModel,
                                                         String curOrgNumber, String curParentOrgNumber) {
        List<CalibratorBean> calibratorBeanList = Lists.newArrayListWithCapacity(2);

        AtomicBoolean existLoop = new AtomicBoolean(false);
        // A number equal to the text null, in any case, is treated like a missing one and skips
        // the check.
        if (HRStringUtils.equalsIgnoreCase(curOrgNumber, "null")
                || HRStringUtils.equalsIgnoreCase(curParentOrgNumber, "null")) {
            return calibratorBeanList;
        }
        LOG.info(String.format(Locale.ROOT, "curOrgNumber = %s, curParentOrgNumber = %s",
                curOrgNumber, curParentOrgNumber));

        // The current org seeds the visited set, so reaching it again while climbing parents flags
        // the loop. Example: row A with parent B, where B's parent is C and C's parent is A. The
        // walk visits B and C, then finds A already present and returns A, which equals
        // curOrgNumber.
        Set<String> alreadyCheckedOrgNumbers = Sets.newHashSet(curOrgNumber);
        // 第一次检查: 不含在途单据
        String loopedOrgNumber = loopCheckUseDFS(alreadyCheckedOrgNumbers, curParentOrgNumber, existLoop, importValidationModel.getEffDate(),
                OrgChgUtil.getDefaultBsled(), false);
        // An error is raised only when the repeated number is the current org; a loop among other
        // orgs, higher up, is not reported for this row.
        if (existLoop.get()
                && HRStringUtils.equals(loopedOrgNumber, curOrgNumber)) {
            calibratorBeanList.add(
                    new CalibratorBean("OrgCoopRelLoopValidator_0",
                            ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织，请修改", "OrgCoopRelLoopValidator_0", "odc-homs-formplugin", new Object[0]),
                            new Object[0]));
            return calibratorBeanList;
        }

        // 第二次检查: 包含在途单据
        LOG.info(String.format(Locale.ROOT, "checking applying loop curOrgNumber = %s, curParentOrgNumber = %s",
                curOrgNumber, curParentOrgNumber));
        // The visited set is reset to just the current org so the second pass starts from scratch
        // with pending bills included.
        alreadyCheckedOrgNumbers.clear();
        alreadyCheckedOrgNumbers.add(curOrgNumber);
        loopedOrgNumber = loopCheckUseDFS(alreadyCheckedOrgNumbers, curParentOrgNumber, existLoop, importValidationModel.getEffDate(),
                OrgChgUtil.getDefaultBsled(), true);
        if (existLoop.get()
                && HRStringUtils.equals(loopedOrgNumber, curOrgNumber)) {
            calibratorBeanList.add(
                    new CalibratorBean("OrgCoopRelLoopValidator_1",
                            ResManager.loadKDString("不能选择在途单据中自己的下级行政组织为上级行政组织，请修改",
                                    "OrgCoopRelLoopValidator_1", "odc-homs-formplugin", new Object[0]),
                            new Object[0]));
        }
        return calibratorBeanList;
    }

    /**
     * 沿着上级行政组织向上遍历, 在时间段有交集的关系中查找是否回到已访问过的组织.
     * 成环时返回重复出现的组织编号, 否则返回null.
     *
     * @param alreadyCheckedOrgNumbers 已访问过的组织编号
     * @param parentOrgNumber          上级行政组织编号
     * @param existLoop                是否成环
     * @param bsed                     生效时间
     * @param bsled                    失效时间
     * @param isCheckApplying          是否包含在途单据
     */
    private String loopCheckUseDFS(Set<String> alreadyCheckedOrgNumbers, String parentOrgNumber,
                                   AtomicBoolean existLoop, Date bsed, Date bsled,
                                   boolean isCheckApplying) {
        // Stops once a loop has been flagged or the chain runs out of parents.
        if (existLoop.get() || HRStringUtils.isEmpty(parentOrgNumber)) {
            return null;
        }
        // 已访问过该组织, 说明成环
        if (!alreadyCheckedOrgNumbers.add(parentOrgNumber)) {
            existLoop.set(true);
            return parentOrgNumber;
        }

        List<CoopInfoModel<String>> coopInfoModels = null;
        // Excel rows take precedence over every other source; in the pending pass, bill relations
        // then take precedence over main data.
        if (affiliationRelInCurExcel.containsKey(parentOrgNumber)) {
            coopInfoModels = affiliationRelInCurExcel.get(parentOrgNumber);
        } else if (isCheckApplying) {
            if (affiliationRelFromApplyingChg.containsKey(parentOrgNumber)) {
                coopInfoModels = affiliationRelFromApplyingChg.get(parentOrgNumber);
            } else if (affiliationRelFromMainData.containsKey(parentOrgNumber)) {
                coopInfoModels = affiliationRelFromMainData.get(parentOrgNumber);
            }
        } else if (affiliationRelFromMainData.containsKey(parentOrgNumber)) {
            coopInfoModels = affiliationRelFromMainData.get(parentOrgNumber);
        }

        if (coopInfoModels != null) {
            for (CoopInfoModel<String> coopInfoModel : coopInfoModels) {
                // A relation whose org is its own parent ends the walk and returns that number
                // without setting existLoop.
                if (HRStringUtils.equals(coopInfoModel.getOrg(), coopInfoModel.getCoopOrg())) {
                    return coopInfoModel.getOrg();
                }

                Date coopBsed = coopInfoModel.getBsed();
                Date coopBsled = coopInfoModel.getBsled();
                // Inclusive overlap test between the relation's period and the current window.
                // Example: window 10..20 and relation 15..30 overlap, since 15 <= 20 and 30 >= 10,
                // while a relation of 21..30 is skipped.
                if (coopBsed.compareTo(bsled) <= 0 && coopBsled.compareTo(bsed) >= 0) {
                    // Only the first overlapping relation, in start-date order, is followed. The
                    // recursion narrows the window to that relation's own period for the next
                    // level.
                    return loopCheckUseDFS(alreadyCheckedOrgNumbers, coopInfoModel.getCoopOrg(),
                            existLoop, coopBsed, coopBsled, isCheckApplying);
                }
            }
        }
        return null;
    }

    /**
     * 通过查询homs_batchorgentity表, 组装在途变更单据中组织的上下级关系
     *
     * @return 组织number到其上下级关系列表的映射
     */
    private Map<String, List<CoopInfoModel<String>>> getAffiliationRelationInfoFromApplyingOrg() {
        DynamicObject[] applyingChangeBill = ImportValidationHelper.queryApplyingChangeBill();
        // With no pending bills the pending map is empty, and the second pass then behaves like
        // the first apart from that source.
        if (ObjectUtils.isEmpty(applyingChangeBill)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // Maps each pending bill id to its effective date; Collectors.toMap throws
        // IllegalStateException if two bills share an id.
        Map<Long, Date> billIdEffDateMap = Arrays.stream(applyingChangeBill).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("effdt")));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", "in", billIdEffDateMap.keySet());
        // Reads the org entries of those bills, with the numbers of each org and of its parent.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,billid,adminorg.number,parentorg.number", new QFilter[]{qFilter});
        List<CoopInfoModel<String>> coopInfos = Lists.newArrayListWithCapacity(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            CoopInfoModel<String> coopInfoModel = new CoopInfoModel<>();
            String number = dynamicObject.getString("adminorg.number");
            String parentNumber = dynamicObject.getString("parentorg.number");
            // Entries lacking either org number are dropped, because the walk follows numbers
            // only.
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(parentNumber)) {
                continue;
            }
            coopInfoModel.setOrg(number);
            coopInfoModel.setCoopOrg(parentNumber);
            // 都是上级行政组织
            coopInfoModel.setCooprelType(1010L);
            // A pending relation runs from its bill's effective date to the default end date, so
            // it overlaps any window that ends on or after that date.
            Date bsed = billIdEffDateMap.get(dynamicObject.getLong("billid"));
            if (bsed == null) {
                continue;
            }
            coopInfoModel.setBsed(bsed);
            coopInfoModel.setBsled(OrgChgUtil.getDefaultBsled());
            coopInfos.add(coopInfoModel);
        }
        return sortCoopInfoModelByBsed(coopInfos);
    }

    /**
     * 查询主数据中已启用组织的上下级关系, key是组织的number.
     *
     * @param queryDate 查询日期
     */
    private Map<String, List<CoopInfoModel<String>>> getAffiliationRelationInfoFromMainData(Date queryDate) {
        long startTimeStamp = System.currentTimeMillis();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Restricts rows to history versions selected for queryDate by AdminOrgHisServiceHelper;
        // only enabled records are kept.
        QFilter hisQFilter = AdminOrgHisServiceHelper.queryHisQFilter(queryDate, true);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(
                "boid,number,parentorg.number,bsed,bsled",
                new QFilter[]{hisQFilter, enableFilter});
        // The parallel map keeps encounter order when collected to a list, so grouping below sees
        // rows in query order before sorting.
        List<CoopInfoModel<String>> coopInfos = Stream.of(dynamicObjects)
                .parallel()
                .<CoopInfoModel<String>>map(dynamicObject -> {
                    CoopInfoModel<String> coopInfoModel = new CoopInfoModel<>();
                    coopInfoModel.setOrg(dynamicObject.getString("number"));
                    coopInfoModel.setCoopOrg(dynamicObject.getString("parentorg.number"));
                    // 1010: 上级行政组织
                    coopInfoModel.setCooprelType(1010L);
                    coopInfoModel.setBsed(dynamicObject.getDate("bsed"));
                    coopInfoModel.setBsled(dynamicObject.getDate("bsled"));
                    return coopInfoModel;
                }).collect(Collectors.toList());
        LOG.info(String.format(Locale.ROOT, "OrgCoopRelLoopValidator.getAffiliationRelationInfoFromMainData() " +
                        "cost %s milliseconds, and the size of coopInfoModel is %s",
                System.currentTimeMillis() - startTimeStamp, coopInfos.size()));
        return sortCoopInfoModelByBsed(coopInfos);
    }

    private Map<String, List<CoopInfoModel<String>>> sortCoopInfoModelByBsed(List<CoopInfoModel<String>> coopInfos) {
        // Groups relations by org number, then sorts each org's list by ascending start date so
        // the walk tries earlier periods first.
        Map<String, List<CoopInfoModel<String>>> coopInfoModelMap = coopInfos.stream().collect(Collectors.groupingBy(CoopInfoModel::getOrg));
        coopInfoModelMap.values().forEach(coopInfoModels -> coopInfoModels.sort(Comparator.comparing(CoopInfoModel::getBsed)));
        return coopInfoModelMap;
    }
}
