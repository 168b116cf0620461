/*
 * Validates the rows of a multi-sheet import for a batch organization change bill, then fills in
 * each row's op entity so it can be saved. The sheets cover adding orgs, changing parents,
 * changing info, disabling, merging and splitting. On its first non-empty batch, doValidate builds
 * one shared ImportValidationModel and one validator per sheet. Each batch is parsed to collect
 * numbers, names and ids, the matching database data is bulk-loaded, and cross-row checks run.
 * Every row is then moved out of the batch into one of two caches: disable rows or all other rows.
 * The public final methods rerun loading over those caches, hand them to ImportValidationService
 * (on the calling thread, or split across a shared pool) and, when every logger passes, complete
 * the op entities. The model, the caches, maxIndexUnderOrgMap and the lock persist across all
 * these calls.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.CoopInfoModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.DefaultImportValidatorExtend;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.IImportValidatorExtend;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * @Description 批量组织发起多个类别的导入时，导入的数据校验
 */
public class OrgMultiSheetImportValidator implements ImportValidator {
    private static final Log LOG = LogFactory.getLog(OrgMultiSheetImportValidator.class);
    /**
     * Lists with fewer rows than this are validated by one ImportValidationService on the calling
     * thread. A list of exactly 100 rows already goes to multiThreadValidate.
     */
    private static final Integer MULTI_THREAD_THRESHOLD = 100;
    /**
     * Static, so every instance submits to the same pool. multiThreadValidate never submits more
     * than four tasks per call.
     */
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("OrgMultiSheetImportValidatorThreadPool", 1, 4);
    /**
     * Handed to every ImportValidationService, including the ones running in parallel on one list,
     * so they all share this single monitor.
     */
    final Object lock = new Object();
    /**
     * Next sort index to hand out per parent org number. It is kept across calls so that new orgs
     * under the same parent get consecutive indices. A parent that is itself new in the file
     * starts at 1.
     */
    Map<String, Integer> maxIndexUnderOrgMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Created lazily by init and shared by every step and every validation service afterwards.
     */
    private ImportValidationModel importValidationModel;
    /**
     * Keyed by sheet entity number. init fills exactly six entries, one per sheet type.
     */
    private Map<String, IValidator<ImportValidationModel>> validatorCache = Maps.newHashMapWithExpectedSize(4);
    private boolean inited = false;
    /**
     * Property names that setOldOrClearPropValue never copies from the database row. It stays null
     * until the first list passes validation.
     */
    private Set<String> basicCopyIgnoreKeys;
    /**
     * Filled by init through the helper. setBackEndFieldsValue uses it to swap the imported org
     * type for the stored object.
     */
    private Map<Long, DynamicObject> orgTypeMap = Maps.newHashMapWithExpectedSize(4);
    /**
     * Disable-sheet rows parked by beforeValidateDataProcess until finalStopUseChgValidate
     * validates them.
     */
    private List<MultiSheetRowData> cachedStopUseRowData = Lists.newArrayListWithCapacity(16);
    /**
     * Rows from every other sheet, parked until finalTobeDisabledValidate validates them.
     */
    private List<MultiSheetRowData> cachedAllRowData = Lists.newArrayListWithCapacity(16);
    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    /**
     * Runs once per instance, guarded by inited. It builds the model, the change-type lookup and
     * the six sheet validators, all of which later steps read.
     */
    private void init(Map<String, Object> customParams) {
        this.importValidationModel = new ImportValidationModel();
        // Concatenating with "" lets the parameter arrive as a number or a string. A non-numeric
        // value throws NumberFormatException, and inited then stays false.
        this.importValidationModel.setOrg(Long.parseLong(customParams.get("org") + ""));
        this.importValidationModel.setOrgName(String.valueOf(customParams.get("org.name")));
        // Change type id to stored object. The conflict messages in validateInChg and
        // validateInChgMergeAndSplit read the name of the clashing change type from here.
        this.importValidationModel.setChangeTypeInfo(ImportValidationHelper.queryBaseDataInfo("haos_orgchangetype", "id,name", importValidationModel.getOrg(), false));
        // Fills the model's applying-change collections in place. Nothing is returned.
        ImportValidationHelper.constructApplyingChgInfos(importValidationModel.applyingOrgNumbers, importValidationModel.applyingOrgNameUnderParent,
                importValidationModel.applyingChgTypeOrgMap, importValidationModel.billNoOrgMap, importValidationModel.applyingChgOrgMap, importValidationModel.inWayOrgBoIdMap);
        // Sheet entity number to change type id. validateInChg and validateInChgMergeAndSplit use
        // these ids as keys of curExcelChgTypeOrgMap, and setBackEndFieldsValue writes them to
        // changetype.
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityadd", ImportConstants.CHANGE_TYPE_ADD_NEW);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityparent", ImportConstants.CHANGE_TYPE_PARENT);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentityinfo", ImportConstants.CHANGE_TYPE_INFO);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgentitydisab", ImportConstants.CHANGE_TYPE_DISABLE);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgmerge", ImportConstants.CHANGE_TYPE_MERGE);
        importValidationModel.getEntryNumberChgTypeMap().put("homs_batchorgsplit", ImportConstants.CHANGE_TYPE_SPLIT);
        // Fills the two type maps on the model and this class's orgTypeMap, all for the bill's
        // org.
        ImportValidationHelper.orgTypeAndTypeStdMap(importValidationModel.orgTypeAndTypeStdMap, importValidationModel.orgTypeStdIdAndTypeNameMap, orgTypeMap, importValidationModel.getOrg());
        // One common validator instance is shared by all six sheet validators.
        ImportCommonValidator importCommonValidator = new ImportCommonValidator(new OrgCoopRelLoopValidator(), new Org4LayerModelValidator());
        // Plugin-supplied validators; the same list is passed to every sheet validator.
        List<BatchExtendValidator> extendValidators = this.getExtendValidator();
        validatorCache.put("homs_batchorgentityadd", new OrgAddImportValidator(importCommonValidator, extendValidators));
        validatorCache.put("homs_batchorgentityparent", new ParentChgImportValidator(importCommonValidator, extendValidators));
        validatorCache.put("homs_batchorgentityinfo", new OrgInfoChgImportValidator(importCommonValidator, extendValidators));
        validatorCache.put("homs_batchorgentitydisab", new DisableChgImportValidator(importCommonValidator, extendValidators));
        validatorCache.put("homs_batchorgmerge", new MergeOrgImportValidator(importCommonValidator, extendValidators));
        validatorCache.put("homs_batchorgsplit", new SplitOrgImportValidator(importCommonValidator, extendValidators));
        // Expected in yyyy-MM-dd form. If parsing fails, the error is only logged, the model's
        // effective date is not set, and init still completes.
        String effDate = (String) customParams.get("effDate");
        try {
            importValidationModel.setEffDate(HRDateTimeUtils.parseDate(effDate, "yyyy-MM-dd"));
        } catch (ParseException e) {
            LOG.error(e);
        }
        // Set last. If any step above throws, the flag stays false and the next call retries the
        // whole initialisation.
        inited = true;
    }

    /**
     * Collects the validators returned by the extension plugin callback into a single list. A null
     * result adds nothing. The callback's own return value is not used, so it returns null.
     */
    private List<BatchExtendValidator> getExtendValidator() {
        PluginProxy<IImportValidatorExtend> importValidatorExtendPluginProxy = PluginProxy.create(new DefaultImportValidatorExtend(), IImportValidatorExtend.class, "kd.hr.homs.formplugin.web.impo.impvalidator.ext.importvalid");
        List<BatchExtendValidator> batchExtendValidators = Lists.newArrayListWithCapacity(16);
        importValidatorExtendPluginProxy.callReplace((plugin) -> {
            LOG.info(String.format("proxy plugin: %s", plugin.getClass()));
            LOG.info("before callReplace getExtendValidator");
            List<BatchExtendValidator> extendValidators = plugin.getExtendValidator();
            if (extendValidators != null) {
                batchExtendValidators.addAll(extendValidators);
            }

            LOG.info("after callReplace getExtendValidator");
            return null;
        });
        return batchExtendValidators;
    }

    @Override
    public void doValidate(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        if (CollectionUtils.isEmpty(curBatchData)) {
            return;
        }

        // This step moves every row of curBatchData into the caches. The validation call that
        // follows therefore receives an empty list and returns at once.
        this.beforeValidateDataProcess(curBatchData, customParams, importLoggerMap);
        this.doValidationAndAfterValidationProcess(curBatchData, importLoggerMap, customParams);
    }

    /**
     * Shared by doValidate and both final methods. It validates the list, then completes the op
     * entities, but only when no logger holds an error.
     */
    private void doValidationAndAfterValidationProcess(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        if (CollectionUtils.isEmpty(curBatchData)) {
            return;
        }

        // With 99 rows, one service validates all rows inline. With 100 or more, the work is split
        // across threads.
        if (curBatchData.size() < MULTI_THREAD_THRESHOLD) {
            new ImportValidationService(curBatchData, importValidationModel, importLoggerMap, this.validatorCache, lock).validate();
        } else {
            this.multiThreadValidate(curBatchData, importLoggerMap);
        }

        // The check covers every logger in the map. A single error on any sheet skips the
        // completion step for the entire list.
        if (MultiSheetImportHelper.isValidationPass(importLoggerMap)) {
            // Must run before completion, because setOldOrClearPropValue calls contains on this
            // set.
            this.setBasicCopyIgnoreKeysAndTransKey();
            this.afterDataValidatePassProcess(curBatchData, customParams);
        }
    }

    /**
     * Splits the list into contiguous sublists, runs one validation service per sublist on the
     * shared pool and waits for all of them.
     */
    private void multiThreadValidate(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap) {
        int batchSize = curBatchData.size();
        int threadCount;
        // Below 200 rows uses 2 threads, below 300 uses 3, and anything larger uses 4.
        if (batchSize < 200) {
            threadCount = 2;
        } else if (batchSize < 300) {
            threadCount = 3;
        } else {
            threadCount = 4;
        }

        // Integer division. The last slice absorbs the remainder. Example: 250 rows gives 3
        // threads and 83 per slice, so the slices are [0,83), [83,166) and [166,250), and the last
        // has 84 rows.
        int numPerBatch = batchSize / threadCount;
        List<Future> futures = Lists.newArrayListWithCapacity(threadCount);

        for (int i = 0; i < threadCount; ++i) {
            List perBatchData;
            if (i == threadCount - 1) {
                // subList returns views over curBatchData. The list must not be structurally
                // changed while the tasks run.
                perBatchData = curBatchData.subList(i * numPerBatch, batchSize);
            } else {
                perBatchData = curBatchData.subList(i * numPerBatch, (i + 1) * numPerBatch);
            }

            futures.add(threadPool.submit(new ImportValidationService(perBatchData, importValidationModel, importLoggerMap, this.validatorCache, this.lock)));
        }

        // Waits on every future even after one has failed, so no task is still running when the
        // method throws.
        Iterator futureIterator = futures.iterator();
        Exception failure = null;

        while (futureIterator.hasNext()) {
            Future future = (Future) futureIterator.next();

            try {
                future.get();
            } catch (Exception e) {
                LOG.error(e);
                // Only the first failure is kept; later ones are only logged.
                if (failure == null) {
                    failure = e;
                }
            }
        }

        if (failure != null) {
            // The first task failure is rethrown wrapped, after all tasks have finished.
            throw new IllegalStateException(failure);
        }

    }

    /**
     * Validates the parked disable rows and returns that same cached list. Before validating, it
     * loads database data for any disabled org missing from curBatchChgOrgInfoInDB.
     * prepareDataForValidation replaces that map on each batch, so it may hold only the last
     * batch's orgs.
     */
    public List<MultiSheetRowData> finalStopUseChgValidate(Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(4);
        cachedStopUseRowData.forEach((rowData) -> {
            DynamicObject curOrg = rowData.getOpEntity().getDynamicObject("adminorg");
            // Orgs already loaded are skipped, so only the missing ids are queried.
            if (curOrg != null && !this.importValidationModel.curBatchChgOrgInfoInDB.containsKey(curOrg.getLong("id"))) {
                orgIds.add(curOrg.getLong("id"));
            }

        });
        if (!CollectionUtils.isEmpty(orgIds)) {
            // putAll keeps the entries already loaded and adds the new ones.
            this.importValidationModel.curBatchChgOrgInfoInDB.putAll(ImportValidationHelper.batchQueryOrgInfoByIds(orgIds));
        }

        this.doValidationAndAfterValidationProcess(cachedStopUseRowData, importLoggerMap, customParams);
        return cachedStopUseRowData;
    }

    /**
     * Re-parses every parked non-disable row, so the database lookups cover the whole file instead
     * of just the last batch. It then validates those rows and returns the same cached list.
     */
    public List<MultiSheetRowData> finalTobeDisabledValidate(Map<String, ImportLogger> importLoggerMap, Map<String, Object> customParams) {
        Set<String> newNameSet = Sets.newHashSet();
        Set<String> newNumberSet = Sets.newHashSet();
        Set<Long> orgIdSet = Sets.newHashSet();
        Set<Long> cityIds = Sets.newHashSet();
        Set<Long> parentBoIds = Sets.newHashSet();
        Iterator rowDataIterator = cachedAllRowData.iterator();

        while (rowDataIterator.hasNext()) {
            MultiSheetRowData curRowData = (MultiSheetRowData) rowDataIterator.next();
            // parseData also routes merge and split rows to their own parsers. Its writes into
            // model maps are keyed, so parsing a row again overwrites its earlier entry.
            this.parseData(curRowData, newNameSet, newNumberSet, orgIdSet, cityIds, parentBoIds, importLoggerMap.get(curRowData.getMainEntity()));
        }

        this.prepareDataForValidation(newNameSet, newNumberSet, orgIdSet, cityIds, parentBoIds);
        this.doValidationAndAfterValidationProcess(cachedAllRowData, importLoggerMap, customParams);
        return cachedAllRowData;
    }

    private void afterDataValidatePassProcess(List<MultiSheetRowData> curBatchData, Map<String, Object> customParams) {
        completeOpEntityForSave(curBatchData, customParams);
    }

    /**
     * Runs in two passes. The first collects numbers, names and ids for bulk queries. The second
     * runs the cross-row checks that need the loaded data, then moves each row into a cache.
     */
    private void beforeValidateDataProcess(List<MultiSheetRowData> curBatchData, Map<String, Object> customParams, Map<String, ImportLogger> importLoggerMap) {
        if (!this.inited) {
            this.init(customParams);
        }

        // Counts the batches seen on this model.
        ++this.importValidationModel.curBatchNo;
        Set<String> newNameSet = Sets.newHashSet();
        Set<String> newNumberSet = Sets.newHashSet();
        Set<Long> orgIdSet = Sets.newHashSet();
        Set<Long> cityIds = Sets.newHashSet();
        Set<Long> parentBoIds = Sets.newHashSet();
        Iterator iterator = curBatchData.iterator();

        MultiSheetRowData curRowData;
        String entityNumber;
        while (iterator.hasNext()) {
            curRowData = (MultiSheetRowData) iterator.next();
            entityNumber = curRowData.getMainEntity();
            // Merge and split rows contribute only org ids. Their names and numbers are not
            // collected.
            if (HRStringUtils.equals(entityNumber, "homs_batchorgmerge")) {
                this.parseMergeData(curRowData, orgIdSet, importLoggerMap.get(curRowData.getMainEntity()));
            } else if (HRStringUtils.equals(entityNumber, "homs_batchorgsplit")) {
                this.parseSplitData(curRowData, orgIdSet, importLoggerMap.get(curRowData.getMainEntity()));
            } else {
                this.parseData(curRowData, newNameSet, newNumberSet, orgIdSet, cityIds, parentBoIds, importLoggerMap.get(curRowData.getMainEntity()));
            }
        }

        // Must run before the second pass, because getOrgParentNumberAndNamePair and validateInChg
        // read the data loaded here.
        this.prepareDataForValidation(newNameSet, newNumberSet, orgIdSet, cityIds, parentBoIds);
        iterator = curBatchData.iterator();

        while (iterator.hasNext()) {
            curRowData = (MultiSheetRowData) iterator.next();
            // Static holder of the current row. addCoopInfoModelAndParentChildRelation,
            // orgNameAndNumberExistInCurExcelCheck and validateInChg all read the row from it
            // rather than from a parameter.
            ImportValidationModel.rowData.set(curRowData);
            this.addCoopInfoModelAndParentChildRelation(this.importValidationModel);
            // The duplicate checks depend on row order. The first row with a given number or name
            // is accepted, and each later duplicate gets the error.
            this.orgNameAndNumberExistInCurExcelCheck(curRowData, importLoggerMap.get(curRowData.getMainEntity()));
            // Registers the row's orgs under its change type. A later row that touches the same
            // org in a conflicting way is then flagged.
            this.validateInChg(this.importValidationModel, importLoggerMap.get(curRowData.getMainEntity()));
            // Both branches remove the row, so curBatchData is always empty when this loop ends.
            if (HRStringUtils.equals("homs_batchorgentitydisab", curRowData.getMainEntity())) {
                cachedStopUseRowData.add(curRowData);
                iterator.remove();
            } else {
                cachedAllRowData.add(curRowData);
                iterator.remove();
            }
        }

    }

    /**
     * Bulk-loads the database data that validation needs. Results merged with putAll or addAll
     * build up across calls. The name map, curBatchChgOrgInfoInDB and the children map are
     * replaced on every call, so they hold only the sets passed this time.
     */
    private void prepareDataForValidation(Set<String> newNameSet, Set<String> newNumberSet, Set<Long> orgIdSet, Set<Long> cityIds, Set<Long> parentBoIds) {
        this.importValidationModel.curBatchNewNumberExistInDb.putAll(ImportValidationHelper.queryExistNumber(newNumberSet));
        this.importValidationModel.curBatchUnderParentOrgNameSetMap = ImportValidationHelper.queryExistName(newNameSet, this.importValidationModel.getEffDate());
        this.importValidationModel.curBatchChgOrgInfoInDB = ImportValidationHelper.batchQueryOrgInfoByIds(orgIdSet);
        this.importValidationModel.curBatchOrgChildrenMap = ImportValidationHelper.queryChildrenOrgSpecInfo(orgIdSet);
        this.importValidationModel.cityCompanyareaMapDB.putAll(ImportValidationHelper.queryCityCompanyareaMap(cityIds));
        this.importValidationModel.bosOrgNumbers.addAll(ImportValidationHelper.queryBosOrgNumbers(newNumberSet));
        this.importValidationModel.setEntity2BaseData(MultiSheetImportHelper.getBaseDataIdsByHrOrgBuID(MultiSheetImportHelper.baseDataEntityType, this.importValidationModel.getOrg()));
        this.importValidationModel.parentBoIdToDyn.putAll(ImportValidationHelper.queryAdminOrgByBoId(parentBoIds));
    }

    /**
     * Feeds one row's values into the collecting sets and caches the row in model maps for later
     * cross-row lookups. Merge and split rows are delegated to their own parsers.
     */
    private void parseData(MultiSheetRowData curRowData, Set<String> newNameSet, Set<String> newNumberSet, Set<Long> orgIdSet, Set<Long> cityIds, Set<Long> parentBoIds, ImportLogger importLogger) {
        String entityNumber = curRowData.getMainEntity();
        DynamicObject opEntity = curRowData.getOpEntity();
        if (HRStringUtils.equals(entityNumber, "homs_batchorgmerge")) {
            this.parseMergeData(curRowData, orgIdSet, importLogger);
        } else if (HRStringUtils.equals(entityNumber, "homs_batchorgsplit")) {
            this.parseSplitData(curRowData, orgIdSet, importLogger);
        } else {
            ILocaleString localeString = opEntity.getLocaleString("name");
            // Every non-empty locale value of the name is queried, not just the current locale's.
            localeString.forEach((code, value) -> {
                if (!HRStringUtils.isEmpty(value)) {
                    newNameSet.add(value);
                }
            });
            String newName = localeString.getLocaleValue();
            String newNumber = opEntity.getString("number");
            // New orgs are cached by their number, so later rows can point to them as parent or
            // merge/split members before they exist in the database.
            if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd") && HRStringUtils.isNotEmpty(newNumber)) {
                this.importValidationModel.newAddOrgNumberNamePairMap.put(new Pair(newNumber, newName), curRowData);
                this.importValidationModel.curExcelOrgCache.put(newNumber, curRowData);
            }

            // The literal text "null", in any case, is left out. setOldOrClearPropValue treats
            // that same text as a clear marker.
            if (newNumber != null && !HRStringUtils.equalsIgnoreCase("null", newNumber)) {
                newNumberSet.add(newNumber);
            }

            DynamicObject city = opEntity.getDynamicObject("city");
            // Cities with id 0, and cities whose area is already in the model, are not queried
            // again.
            if (city != null && city.getLong("id") != 0L && !this.importValidationModel.cityCompanyareaMapDB.containsKey(city.getLong("id"))) {
                cityIds.add(city.getLong("id"));
            }

            DynamicObject orgDyn = opEntity.getDynamicObject("adminorg");
            if (orgDyn != null) {
                orgIdSet.add(orgDyn.getLong("id"));
                // Existing orgs are cached by their stored number too. Number lookups from other
                // rows then resolve to this row.
                this.importValidationModel.curExcelOrgCache.put(orgDyn.getString("number"), curRowData);
            }

            DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
            if (parentOrg != null) {
                // A resolved parent is queried both by business id and as an org to load.
                parentBoIds.add(parentOrg.getLong("id"));
                orgIdSet.add(parentOrg.getLong("id"));
            } else if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd") || HRStringUtils.equals(entityNumber, "homs_batchorgentityparent")) {
                JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityNumber);
                JSONObject parentData = importData.getJSONObject("parentorg");
                Optional.ofNullable(parentData).ifPresent((data) -> {
                    // A parent given by name (importprop "name") gets an error. A new org from
                    // this file can only be referenced by its number.
                    if (HRStringUtils.equals(data.getString("importprop"), "name")) {
                        if (HRStringUtils.equals(entityNumber, "homs_batchorgentityadd")) {
                            importLogger.log(curRowData.getRownum(), ResManager.loadKDString("若上级行政组织为本模板中的新增组织，需填写新增组织的行政组织编码", "OrgMultiSheetImportValidator_6",
                                    "odc-homs-formplugin", new Object[0]));
                        } else {
                            importLogger.log(curRowData.getRownum(), ResManager.loadKDString("若组织调整后的上级为本模板中的新增组织，则调整后的上级行政组织需填写新增组织的组织编码", "OrgMultiSheetImportValidator_7",
                                    "odc-homs-formplugin", new Object[0]));
                        }
                    }

                });
            }

            if (HRStringUtils.equals(entityNumber, "homs_batchorgentitydisab")) {
                DynamicObject org = opEntity.getDynamicObject("adminorg");
                if (org != null) {
                    // Disabled org ids are recorded so other checks can see that the org is being
                    // disabled in this same file.
                    this.importValidationModel.stopUseOrgInCurExcel.add(org.getLong("id"));
                }
            }

            if (HRStringUtils.equals(entityNumber, "homs_batchorgentityinfo") || HRStringUtils.equals(entityNumber, "homs_batchorgentityparent")) {
                DynamicObject org = opEntity.getDynamicObject("adminorg");
                // Info and parent-change rows that set tobedisableflag are recorded in a separate
                // set.
                if (org != null && opEntity.getBoolean("tobedisableflag")) {
                    this.importValidationModel.inCurCellTobeDiSabledOrg.add(org.getLong("id"));
                }
            }
        }

    }

    /**
     * Adds the target org and every source org of a merge row to the org ids to load. Nothing is
     * logged here.
     */
    private void parseMergeData(MultiSheetRowData curRowData, Set<Long> orgIdSet, ImportLogger importLogger) {
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject afterMergeOrg = opEntity.getDynamicObject("aftermerge_org");
        DynamicObjectCollection beforeMergeOrgs = opEntity.getDynamicObjectCollection("beforemerge_org");
        if (afterMergeOrg != null) {
            orgIdSet.add(afterMergeOrg.getLong("id"));
        }

        if (!CollectionUtils.isEmpty(beforeMergeOrgs)) {
            Iterator beforeMergeOrgIterator = beforeMergeOrgs.iterator();

            while (beforeMergeOrgIterator.hasNext()) {
                DynamicObject beforeMergeOrg = (DynamicObject) beforeMergeOrgIterator.next();
                orgIdSet.add(beforeMergeOrg.getLong("id"));
            }
        }

    }

    /**
     * Adds the source org and every target org of a split row to the org ids to load.
     */
    private void parseSplitData(MultiSheetRowData curRowData, Set<Long> orgIdSet, ImportLogger importLogger) {
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject beforeSplitOrg = opEntity.getDynamicObject("beforesplit_org");
        DynamicObjectCollection afterSplitOrgs = opEntity.getDynamicObjectCollection("aftersplit_org");
        if (beforeSplitOrg != null) {
            orgIdSet.add(beforeSplitOrg.getLong("id"));
        }

        if (!CollectionUtils.isEmpty(afterSplitOrgs)) {
            Iterator afterSplitOrgIterator = afterSplitOrgs.iterator();

            while (afterSplitOrgIterator.hasNext()) {
                DynamicObject afterSplitOrg = (DynamicObject) afterSplitOrgIterator.next();
                orgIdSet.add(afterSplitOrg.getLong("id"));
            }
        }

    }

    /**
     * Stops one org from receiving two changes in the same file. Add rows have no existing org and
     * are skipped. Merge and split rows go to their own check and the self-merge/self-split check.
     */
    private void validateInChg(ImportValidationModel importValidationModel, ImportLogger importLogger) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        String mainEntity = curRowData.getMainEntity();
        if (!HRStringUtils.equals(mainEntity, "homs_batchorgmerge") && !HRStringUtils.equals(mainEntity, "homs_batchorgsplit")) {
            DynamicObject curOrg = curRowData.getOpEntity().getDynamicObject("adminorg");
            if (!HRStringUtils.equals(mainEntity, "homs_batchorgentityadd") && curOrg != null) {
                Long orgId = curOrg.getLong("id");
                // Passing false returns the first change type, in map order, whose set holds the
                // org, or 0 when none does.
                Long sceneTypeId = this.getSceneTypeByChgSceneOrg(importValidationModel.getCurExcelChgTypeOrgMap(), orgId, Boolean.FALSE);
                if (!sceneTypeId.equals(0L)) {
                    // Also fires when the same org appears twice on the same sheet. Example: org
                    // 42 is registered by an info row, then a parent row lists org 42, so it is
                    // rejected with the info change type's name.
                    importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已存在“%2$s”中，不允许同时对组织进行多种变动操作", "OrgMultiSheetImportValidator_5", "odc-homs-formplugin", new Object[0]), curOrg.getString("number") + "/" + curOrg.getString("name"), importValidationModel.changeTypeInfo.get(sceneTypeId).getString("name")));
                } else {
                    Long changeTypeId = importValidationModel.getEntryNumberChgTypeMap().get(mainEntity);
                    // The set for this sheet's change type is created on first use and stored back
                    // into the map.
                    Set<Long> orgIdSet = (Set) importValidationModel.getCurExcelChgTypeOrgMap().get(changeTypeId);
                    if (orgIdSet == null) {
                        orgIdSet = Sets.newHashSetWithExpectedSize(4);
                    }

                    ((Set) orgIdSet).add(orgId);
                    importValidationModel.curExcelChgTypeOrgMap.put(changeTypeId, orgIdSet);
                }
            }
        } else {
            this.validateInChgMergeAndSplit(importValidationModel, importLogger);
            this.inThisImportRowCheck(curRowData, importLogger);
        }

    }

    /**
     * Checks every org of a merge or split row against orgs already registered under a merge or
     * split. It then registers them under this row's change type.
     */
    private void validateInChgMergeAndSplit(ImportValidationModel importValidationModel, ImportLogger importLogger) {
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        String mainEntity = curRowData.getMainEntity();
        DynamicObjectCollection orgDyCollection = new DynamicObjectCollection();
        if (HRStringUtils.equals(mainEntity, "homs_batchorgmerge")) {
            DynamicObjectCollection beforeMergeOrgS = curRowData.getOpEntity().getDynamicObjectCollection("beforemerge_org");
            DynamicObject afterMergeOrg = curRowData.getOpEntity().getDynamicObject("aftermerge_org");
            if (!CollectionUtils.isEmpty(beforeMergeOrgS)) {
                orgDyCollection.addAll(beforeMergeOrgS);
            }

            if (afterMergeOrg != null) {
                orgDyCollection.add(afterMergeOrg);
            }
        } else {
            DynamicObjectCollection afterSplitOrgS = curRowData.getOpEntity().getDynamicObjectCollection("aftersplit_org");
            DynamicObject beforeSplitOrg = curRowData.getOpEntity().getDynamicObject("beforesplit_org");
            if (!CollectionUtils.isEmpty(afterSplitOrgS)) {
                orgDyCollection.addAll(afterSplitOrgS);
            }

            if (beforeSplitOrg != null) {
                orgDyCollection.add(beforeSplitOrg);
            }
        }

        Long changeTypeId = importValidationModel.getEntryNumberChgTypeMap().get(mainEntity);
        Iterator orgDyIterator = orgDyCollection.iterator();

        Set orgIdSet;
        while (orgDyIterator.hasNext()) {
            DynamicObject orgDy = (DynamicObject) orgDyIterator.next();
            Long orgId = orgDy.getLong("id");
            // Passing true makes the lookup prefer a merge or split entry over other change types
            // that also hold the org.
            Long existsChangeTypeId = this.getSceneTypeByChgSceneOrg(importValidationModel.getCurExcelChgTypeOrgMap(), orgId, Boolean.TRUE);
            // Only clashes with an existing merge or split are reported here. An org found only
            // under another change type is skipped in this loop.
            if (!existsChangeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE) && !existsChangeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT)) {
                continue;
            }

            // Three outcomes: merge after merge, split after split, or a mix of merge and split,
            // each with its own message.
            if (changeTypeId.equals(existsChangeTypeId) && existsChangeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已存在“%2$s”中，同一个组织在一个申请单中只能做一次合并", "OrgMultiSheetImportValidator_8", "odc-homs-formplugin", new Object[0]), orgDy.getString("number") + "/" + orgDy.getString("name"), importValidationModel.changeTypeInfo.get(existsChangeTypeId).getString("name")));
            } else if (changeTypeId.equals(existsChangeTypeId) && existsChangeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已存在“%2$s”中，同一个组织在一个申请单中只能做一次拆分", "OrgMultiSheetImportValidator_9", "odc-homs-formplugin", new Object[0]), orgDy.getString("number") + "/" + orgDy.getString("name"), importValidationModel.changeTypeInfo.get(existsChangeTypeId).getString("name")));
            } else {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已存在“%2$s”中，不允许同时对组织进行合并拆分", "OrgMultiSheetImportValidator_10", "odc-homs-formplugin", new Object[0]), orgDy.getString("number") + "/" + orgDy.getString("name"), importValidationModel.changeTypeInfo.get(existsChangeTypeId).getString("name")));
            }
        }

        // Registration runs only after every org is checked. An org listed twice within one row
        // therefore does not clash with itself.
        orgDyIterator = orgDyCollection.iterator();

        while (orgDyIterator.hasNext()) {
            DynamicObject orgDy = (DynamicObject) orgDyIterator.next();
            Long orgId = orgDy.getLong("id");
            orgIdSet = (Set) importValidationModel.getCurExcelChgTypeOrgMap().get(changeTypeId);
            if (orgIdSet == null) {
                orgIdSet = Sets.newHashSetWithExpectedSize(4);
            }

            orgIdSet.add(orgId);
            importValidationModel.curExcelChgTypeOrgMap.put(changeTypeId, orgIdSet);
        }

    }

    /**
     * Rejects a merge whose only source is the target org itself, and a split whose only target is
     * the source org itself. Rows with two or more members are not checked here.
     */
    private void inThisImportRowCheck(MultiSheetRowData curRowData, ImportLogger importLogger) {
        DynamicObjectCollection beforeMergeOrgS;
        DynamicObject afterMergeOrg;
        if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgmerge")) {
            beforeMergeOrgS = curRowData.getOpEntity().getDynamicObjectCollection("beforemerge_org");
            afterMergeOrg = curRowData.getOpEntity().getDynamicObject("aftermerge_org");
            // Assumes the source collection is not null.
            if (beforeMergeOrgS.size() == 1 && afterMergeOrg != null) {
                Long beforeMergeId = beforeMergeOrgS.get(0).getLong("id");
                Long afterMergeId = afterMergeOrg.getLong("id");
                String afterMergeName = afterMergeOrg.getString("name");
                if (beforeMergeId.equals(afterMergeId)) {
                    importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("不允许将组织“%s”合并为组织本身，请填写更多合并前组织。", "OrgBatchChgFeasibleCheckServiceImpl_22", "odc-homs-business", new Object[0]), afterMergeName));
                }
            }
        } else if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgsplit")) {
            DynamicObjectCollection afterSplitOrgS = curRowData.getOpEntity().getDynamicObjectCollection("aftersplit_org");
            DynamicObject beforeSplitOrg = curRowData.getOpEntity().getDynamicObject("beforesplit_org");
            if (afterSplitOrgS.size() == 1 && beforeSplitOrg != null) {
                Long afterSplitId = afterSplitOrgS.get(0).getLong("id");
                Long beforeSplitId = beforeSplitOrg.getLong("id");
                String beforeSplitName = beforeSplitOrg.getString("name");
                if (afterSplitId.equals(beforeSplitId)) {
                    importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("不允许将组织“%s”拆分为组织本身，请填写更多拆分后组织。", "OrgBatchChgFeasibleCheckServiceImpl_23", "odc-homs-business", new Object[0]), beforeSplitName));
                }
            }
        }

    }

    /**
     * Returns the change type id whose org set contains orgId, or 0 when none does or the map is
     * empty. With mergeOrSplit false, it stops at the first hit in iteration order. With true, it
     * keeps scanning past non-merge/split hits. Example: org present under INFO and MERGE returns
     * MERGE. If no merge or split entry matches, the last matching key is returned.
     */
    private Long getSceneTypeByChgSceneOrg(Map<Long, Set<Long>> chgSceneOrgMap, Long orgId, boolean mergeOrSplit) {
        Long sceneTypeId = 0L;
        if (CollectionUtils.isEmpty(chgSceneOrgMap)) {
            return sceneTypeId;
        } else {
            Iterator entryIterator = chgSceneOrgMap.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<Long, Set<Long>> entry = (Map.Entry) entryIterator.next();
                if (((Set) entry.getValue()).contains(orgId)) {
                    sceneTypeId = entry.getKey();
                    if (!mergeOrSplit || sceneTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT) || sceneTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE)) {
                        break;
                    }
                }
            }

            return sceneTypeId;
        }
    }

    /**
     * Merge and split rows are skipped. For the rest, a repeated non-empty new number is an error;
     * Set.add returns false on a repeat.
     */
    private void orgNameAndNumberExistInCurExcelCheck(MultiSheetRowData curRowData, ImportLogger importLogger) {
        String mainEntity = ImportValidationModel.rowData.get().getMainEntity();
        if (!HRStringUtils.equals(mainEntity, "homs_batchorgmerge") && !HRStringUtils.equals(mainEntity, "homs_batchorgsplit")) {
            String newNumber = curRowData.getOpEntity().getString("number");
            if (HRStringUtils.isNotEmpty(newNumber) && !this.importValidationModel.getCurExcelNewNumbers().add(newNumber)) {
                importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("行政组织编码“%s”已存在，请修改", "OrgMultiSheetImportValidator_0", "odc-homs-formplugin", new Object[0]), newNumber));
            }

            this.orgNameExistInCurExcelCheck(curRowData, importLogger);
        }
    }

    /**
     * Records each name under its parent number and language code. A name repeated under the same
     * parent in the same language is logged as an error. A row with no parent number skips every
     * name check, including the separator check.
     */
    private void orgNameExistInCurExcelCheck(MultiSheetRowData curRowData, ImportLogger importLogger) {
        DynamicObject opEntity = curRowData.getOpEntity();
        ILocaleString nameLocaleString = opEntity.getLocaleString("name");
        Pair<String, String> parentNumberNamePair = this.getOrgParentNumberAndNamePair(curRowData);
        String parentNumber = (String) parentNumberNamePair.getKey();
        String parentName = (String) parentNumberNamePair.getValue();
        if (!HRStringUtils.isEmpty(parentNumber)) {
            nameLocaleString.forEach((code, nameVal) -> {
                // The locale code GLang is excluded from both the duplicate check and the
                // separator check.
                if (!HRStringUtils.isEmpty(nameVal) && !HRStringUtils.equalsIgnoreCase("GLang", code)) {
                    Map<String, Set<String>> nameMultiLangMap = (Map) this.importValidationModel.getCurExcelUnderParentOrgNameSetMap().get(parentNumber);
                    if (nameMultiLangMap == null) {
                        nameMultiLangMap = Maps.newHashMapWithExpectedSize(4);
                    }

                    Set<String> nameSet = (Set) ((Map) nameMultiLangMap).get(code);
                    if (nameSet == null) {
                        nameSet = Sets.newHashSetWithExpectedSize(4);
                    }

                    // The first row with a given name under a parent is accepted; each later one
                    // is flagged.
                    if (!((Set) nameSet).add(nameVal)) {
                        importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改", "OrgMultiSheetImportValidator_1", "odc-homs-formplugin", new Object[0]), parentName, MultiLangEnum.getName((String)code), nameVal));
                    }

                    ((Map) nameMultiLangMap).put(code, nameSet);
                    this.importValidationModel.getCurExcelUnderParentOrgNameSetMap().put(parentNumber, nameMultiLangMap);
                    // A true result from validName4Config logs the separator error for that
                    // language.
                    if (this.patternUtil.validName4Config(nameVal)) {
                        importLogger.log(curRowData.getRownum(), String.format(Locale.ROOT, ResManager.loadKDString("行政组织“%1$s”名称不允许有特殊的分隔符（%2$s），请修改", "OrgMultiSheetImportValidator_3", "odc-homs-formplugin", new Object[0]), MultiLangEnum.getName((String)code), this.nameSeparatorTipsUtil.getAllSeparator()));
                    }

                }
            });
        }
    }

    /**
     * Resolves the parent's number and name from one of three sources, in this order. First, a
     * resolved parentorg. Second, the raw imported parentorg JSON, with its name falling back to
     * the cached row for that number. Third, for non-add rows, the org's current parent in the
     * loaded database data. When none applies, it returns empty strings.
     */
    private Pair<String, String> getOrgParentNumberAndNamePair(MultiSheetRowData curRowData) {
        DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        String parentNumber = "";
        String parentName = "";
        if (parentOrg == null) {
            String entityNumber = curRowData.getMainEntity();
            JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityNumber);
            JSONObject parentJsonObject = importData.getJSONObject("parentorg");
            if (parentJsonObject != null) {
                parentNumber = parentJsonObject.getString("number");
                MultiSheetRowData parentRowData = this.importValidationModel.curExcelOrgCache.get(parentNumber);
                parentName = parentJsonObject.getString("name");
                if (HRStringUtils.isEmpty(parentName) && parentRowData != null) {
                    parentName = parentRowData.getOpEntity().getString("name");
                }
            } else if (!HRStringUtils.equals(entityNumber, "homs_batchorgentityadd")) {
                DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
                if (curOrg != null) {
                    // Requires the org to be present in curBatchChgOrgInfoInDB.
                    // prepareDataForValidation loads it from the parsed org ids.
                    DynamicObject curOrgFromDb = this.importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
                    DynamicObject parent = curOrgFromDb.getDynamicObject("parentorg");
                    if (parent != null) {
                        parentNumber = parent.getString("number");
                        parentName = parent.getString("name");
                    }

                }
            }
        } else {
            parentNumber = parentOrg.getString("number");
            parentName = parentOrg.getString("name");
        }

        return new Pair(parentNumber, parentName);
    }

    /**
     * Skipped for disable, merge and split rows, and when either number is empty or the literal
     * "null". Otherwise the child number is added under its parent in the in-file hierarchy.
     */
    private void addCoopInfoModelAndParentChildRelation(ImportValidationModel importValidationModel) {
        String mainEntity = ImportValidationModel.rowData.get().getMainEntity();
        if (!HRStringUtils.equals(mainEntity, "homs_batchorgentitydisab") && !HRStringUtils.equals(mainEntity, "homs_batchorgmerge") && !HRStringUtils.equals(mainEntity, "homs_batchorgsplit")) {
            String curOrgNumber = ImportValidationHelper.getCurOrgNumber(importValidationModel);
            String parentOrgNumber = ImportValidationHelper.getParentOrgNumber(importValidationModel);
            if (!HRStringUtils.equalsIgnoreCase("null", curOrgNumber) && !HRStringUtils.equalsIgnoreCase("null", parentOrgNumber) && HRStringUtils.isNotEmpty(curOrgNumber) && HRStringUtils.isNotEmpty(parentOrgNumber)) {
                // Info rows feed only the parent–children map. Other rows also get a CoopInfoModel
                // of relation type 1010, valid from the effective date to the default end date.
                if (!HRStringUtils.equals(mainEntity, "homs_batchorgentityinfo")) {
                    CoopInfoModel<String> coopInfoModel = new CoopInfoModel();
                    coopInfoModel.setOrg(curOrgNumber);
                    coopInfoModel.setCoopOrg(parentOrgNumber);
                    coopInfoModel.setCooprelType(1010L);
                    coopInfoModel.setBsed(importValidationModel.getEffDate());
                    coopInfoModel.setBsled(OrgChgUtil.getDefaultBsled());
                    importValidationModel.curExcelAffiliationRelInfos.computeIfAbsent(curOrgNumber, (key) -> {
                        return Lists.newArrayListWithCapacity(1);
                    }).add(coopInfoModel);
                }

                ((Set) importValidationModel.getParentNumberAndChildrenNumberMapInExcel().computeIfAbsent(parentOrgNumber, (key) -> {
                    return Sets.newHashSetWithExpectedSize(4);
                })).add(curOrgNumber);
            }

        }
    }

    /**
     * Completes the op entities in a fixed order. The new-org step allocates adminorg ids and sets
     * org on every row. The change step and the merge/split step then read those ids from cached
     * rows. The plugin step runs last.
     */
    public void completeOpEntityForSave(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        this.setFieldsValueForNewAddOrg(rowDataList, customParams);
        this.setFieldsValueForChgOrg(rowDataList, customParams);
        this.setFieldsValueForMergeOrSplit(rowDataList);
        this.setFieldsValueForExt(rowDataList, customParams);
    }

    /**
     * Asks the plugin which sheet entity numbers it extends. It then passes the op entities of
     * those sheets to the plugin in one call, and skips the call when none match.
     */
    private void setFieldsValueForExt(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");
        List<String> entityNames = Lists.newArrayListWithExpectedSize(16);
        extendPluginProxy.callReplace((plugin) -> {
            Map<String, Map<String, Object>> entityParamMap = plugin.getBatchBillExtendParam();
            if (!CollectionUtils.isEmpty(entityParamMap)) {
                entityNames.addAll(entityParamMap.keySet());
            }

            return null;
        });
        List<DynamicObject> opEntities = (List) rowDataList.stream().filter((rowData) -> {
            return entityNames.contains(rowData.getMainEntity());
        }).map(MultiSheetRowData::getOpEntity).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(opEntities)) {
            extendPluginProxy.callReplace((plugin) -> {
                plugin.importCompleteOpEntityForExt(opEntities, customParams);
                return null;
            });
        }

    }

    /**
     * Keyed by existing org id. Collectors.toMap throws IllegalStateException if two change rows
     * in the list name the same org.
     */
    private void setFieldsValueForChgOrg(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {
        Map<Long, MultiSheetRowData> changingOrgDynMap = (Map) rowDataList.stream().filter((rowData) -> {
            return !StringUtils.equals("homs_batchorgentityadd", rowData.getMainEntity()) && !StringUtils.equals("homs_batchorgsplit", rowData.getMainEntity()) && !StringUtils.equals("homs_batchorgmerge", rowData.getMainEntity());
        }).filter((rowData) -> {
            return rowData.getOpEntity().getDynamicObject("adminorg") != null;
        }).collect(Collectors.toMap((rowData) -> {
            return rowData.getOpEntity().getDynamicObject("adminorg").getLong("id");
        }, (rowData) -> {
            return rowData;
        }));
        // Merge and split rows get only the bill id and import batch here. Their other fields are
        // set in setFieldsValueForMergeOrSplit.
        rowDataList.stream().filter((rowData) -> {
            return StringUtils.equals("homs_batchorgsplit", rowData.getMainEntity()) || StringUtils.equals("homs_batchorgmerge", rowData.getMainEntity());
        }).forEach((rowData) -> {
            rowData.getOpEntity().set("billid", customParams.get("billid"));
            rowData.getOpEntity().set("importbatch", customParams.get("importbatch"));
        });
        if (!changingOrgDynMap.isEmpty()) {
            Set<String> propSet = new HashSet();
            // Property names are taken from one loaded org object. If nothing is loaded, propSet
            // stays empty and setOldOrClearPropValue copies nothing inside its loop.
            Optional<DynamicObject> optional = this.importValidationModel.curBatchChgOrgInfoInDB.values().stream().findAny();
            optional.ifPresent((dynamicObject) -> {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                Iterator propertyIterator = properties.iterator();

                while (propertyIterator.hasNext()) {
                    IDataEntityProperty property = (IDataEntityProperty) propertyIterator.next();
                    propSet.add(property.getName());
                }

            });
            // First pass: fills back-end fields and copies unchanged values from the database row.
            // It also collects the history version ids (sourcevid) of the org, its current parent
            // and its new parent, so one bulk query serves all rows.
            Set<Long> orgCurHisIds = Sets.newHashSetWithExpectedSize(changingOrgDynMap.size());
            changingOrgDynMap.forEach((orgId, rowData) -> {
                // Requires every changed org to be loaded, because dynamicObject is dereferenced
                // below.
                DynamicObject dynamicObject = this.importValidationModel.curBatchChgOrgInfoInDB.get(orgId);
                MultiSheetRowData entityRowData = changingOrgDynMap.get(orgId);
                JSONObject columnData = entityRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityRowData.getMainEntity());
                DynamicObject opEntity = entityRowData.getOpEntity();
                this.setBackEndFieldsValue(entityRowData, customParams);
                this.setOldOrClearPropValue(columnData, opEntity, propSet, dynamicObject);
                opEntity.set("orgoriname", dynamicObject.get("name"));
                orgCurHisIds.add(dynamicObject.getLong("sourcevid"));
                Optional.ofNullable(dynamicObject.getDynamicObject("parentorg")).ifPresent((p) -> {
                    orgCurHisIds.add(p.getLong("sourcevid"));
                });
                long parentOrgId = opEntity.getLong("parentorg.id");
                DynamicObject newParentDyn = this.importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId);
                if (newParentDyn != null) {
                    orgCurHisIds.add(newParentDyn.getLong("sourcevid"));
                }

            });
            // Second pass: replaces adminorg, parentorg (when found) and oriparentorg with the
            // history objects, looked up by org id.
            Map<Long, DynamicObject> orgHisData = AdminOrgHisServiceHelper.batchQueryOrgHisData(orgCurHisIds);
            Map<Long, List<DynamicObject>> orgCoopInfoMap = ImportValidationHelper.batchGetOrgCoopInfo(changingOrgDynMap.keySet());
            changingOrgDynMap.forEach((orgId, rowData) -> {
                DynamicObject dynamicObject = this.importValidationModel.curBatchChgOrgInfoInDB.get(orgId);
                DynamicObject opEntity = changingOrgDynMap.get(orgId).getOpEntity();
                opEntity.set("adminorg", orgHisData.get(opEntity.getLong("adminorg.id")));
                long parentOrgId = opEntity.getLong("parentorg.id");
                if (orgHisData.containsKey(parentOrgId)) {
                    opEntity.set("parentorg", orgHisData.get(parentOrgId));
                }

                opEntity.set("oriparentorg", orgHisData.get(dynamicObject.getLong("parentorg.id")));
                // Appends one coop relation entry per stored relation of the org, with seq
                // numbered 0, 1, 2 and so on in list order.
                if (orgCoopInfoMap.containsKey(orgId)) {
                    DynamicObjectCollection collection = opEntity.getDynamicObjectCollection("cooprelentryentity");
                    List<DynamicObject> coopInfoList = (List) orgCoopInfoMap.get(orgId);
                    int i = 0;

                    for (Iterator coopInfoIterator = coopInfoList.iterator(); coopInfoIterator.hasNext(); ++i) {
                        DynamicObject coopInfo = (DynamicObject) coopInfoIterator.next();
                        DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
                        DynamicObject object = new DynamicObject(dynamicObjectType);
                        object.set("coopreltyp", coopInfo.getDynamicObject("coopreltype"));
                        DynamicObject orgTeam = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgteam"));
                        // Only the id of the team's sourcevid is set on a bare haos_adminorgteam
                        // object.
                        orgTeam.set("id", coopInfo.getLong("cooporgteam.sourcevid"));
                        object.set("cooporgteam", orgTeam);
                        object.set("cooprelid", coopInfo.getLong("sourcevid"));
                        object.set("seq", i);
                        collection.add(object);
                    }
                }

            });
        }

    }

    /**
     * Builds the org objects on the single and multiple sides of each merge and split row from
     * that row's raw imported data.
     */
    private void setFieldsValueForMergeOrSplit(List<MultiSheetRowData> rowDataList) {
        List<MultiSheetRowData> mergeList = (List) rowDataList.stream().filter((rowData) -> {
            return StringUtils.equals("homs_batchorgmerge", rowData.getMainEntity());
        }).collect(Collectors.toList());
        List<MultiSheetRowData> splitList = (List) rowDataList.stream().filter((rowData) -> {
            return StringUtils.equals("homs_batchorgsplit", rowData.getMainEntity());
        }).collect(Collectors.toList());
        Iterator rowDataIterator;
        MultiSheetRowData multiSheetRowData;
        JSONObject columnData;
        if (!CollectionUtils.isEmpty(mergeList)) {
            rowDataIterator = mergeList.iterator();

            while (rowDataIterator.hasNext()) {
                multiSheetRowData = (MultiSheetRowData) rowDataIterator.next();
                columnData = multiSheetRowData.getBillData().getData().getJSONObject("data").getJSONObject(multiSheetRowData.getMainEntity());
                this.setNewOrgToMergeOrSplit(multiSheetRowData, columnData, OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
            }
        }

        if (!CollectionUtils.isEmpty(splitList)) {
            rowDataIterator = splitList.iterator();

            while (rowDataIterator.hasNext()) {
                multiSheetRowData = (MultiSheetRowData) rowDataIterator.next();
                columnData = multiSheetRowData.getBillData().getData().getJSONObject("data").getJSONObject(multiSheetRowData.getMainEntity());
                this.setNewOrgToMergeOrSplit(multiSheetRowData, columnData, OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
            }
        }

    }

    /**
     * Sets org on every row in the list, not only new-org rows. For new orgs it then allocates
     * ids, resolves the corporate org, assigns sort indices and swaps in history versions of
     * existing parents.
     */
    private void setFieldsValueForNewAddOrg(List<MultiSheetRowData> rowDataList, Map<String, Object> customParams) {

        DynamicObject opEntity;
        for (MultiSheetRowData sheetRowData : rowDataList) {
            opEntity = sheetRowData.getOpEntity();

            opEntity.set("org", Long.valueOf(importValidationModel.getOrg()));
        }


        List<MultiSheetRowData> newAddOrg =
                rowDataList.stream()
                        .filter(rowData1 -> StringUtils.equals("homs_batchorgentityadd", rowData1.getMainEntity()))
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newAddOrg)) {
            return;
        }
        // Key is the name followed by the parent id; for example, name Sales under parent 1001
        // gives "Sales1001". Two new orgs with the same key make toMap throw. The value requires
        // the parent to be in curBatchChgOrgInfoInDB.
        Map<String, Long> needQueryParentHisOrg = (Map)newAddOrg.stream().map(MultiSheetRowData::getOpEntity).filter((dy) -> {
            return dy.getDynamicObject("parentorg") != null;
        }).collect(Collectors.toMap((dy) -> {
            return dy.getString("name") + dy.getLong("parentorg.id");
        }, (dy) -> {
            long parentOrgId = dy.getLong("parentorg.id");
            return this.importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getLong("sourcevid");
        }));
        Map<Long, DynamicObject> orgHisData = AdminOrgHisServiceHelper.batchQueryOrgHisData(Sets.newHashSet(needQueryParentHisOrg.values()));
        Map<Long, String> orgIdParentNumberMap = Maps.newHashMapWithExpectedSize(newAddOrg.size());
        Set<Long> needQueryMaxIndexOrgId = Sets.newHashSetWithExpectedSize(4);
        // One id per new org, generated in a single call and handed out in list order.
        long[] orgIds = ORM.create().genLongIds("haos_adminorgdetail", newAddOrg.size());
        int idx = 0;
        Iterator newAddOrgIterator = newAddOrg.iterator();

        String parentOrgNumber;
        while(newAddOrgIterator.hasNext()) {
            MultiSheetRowData sheetRowData = (MultiSheetRowData)newAddOrgIterator.next();
            opEntity = sheetRowData.getOpEntity();
            long orgId = orgIds[idx++];
            opEntity.set("adminorg", orgId);
            DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
            if (parentOrg != null) {
                parentOrgNumber = parentOrg.getString("number");
                // Parents that already have an index in maxIndexUnderOrgMap, from earlier in this
                // file, are not queried again.
                if (!this.maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    needQueryMaxIndexOrgId.add(parentOrg.getLong("id"));
                }
            } else {
                JSONObject importData = sheetRowData.getBillData().getData().getJSONObject("data").getJSONObject(sheetRowData.getMainEntity());
                // The parent is new in this file, so its number comes from the raw JSON. Its
                // children start at index 1.
                parentOrgNumber = importData.getJSONObject("parentorg").getString("number");
                if (!this.maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    this.maxIndexUnderOrgMap.put(parentOrgNumber, 1);
                }
            }

            DynamicObject corporateOrg = opEntity.getDynamicObject("corporateorg");
            // Only orgs imported without a corporate org are queued for lookup through their
            // parents.
            if (corporateOrg == null) {
                orgIdParentNumberMap.put(orgId, parentOrgNumber);
            }
        }

        Map<Long, DynamicObject> orgMap = (Map)newAddOrg.stream().map(MultiSheetRowData::getOpEntity).collect(Collectors.toMap((dy) -> {
            return dy.getLong("adminorg");
        }, (dy) -> {
            return dy;
        }));
        // Starts at depth 0 with an empty per-parent cache.
        this.findParentCorporateOrg(orgMap, orgIdParentNumberMap, Maps.newHashMapWithExpectedSize(4), 0);
        Map<Long, Integer> maxIndexUnderOrg = AdminOrgHisServiceHelper.batchGetMaxIndexUnderOrg(needQueryMaxIndexOrgId);
        Iterator rowDataIterator = newAddOrg.iterator();

        while(rowDataIterator.hasNext()) {
            MultiSheetRowData rowData = (MultiSheetRowData)rowDataIterator.next();
            // Must run before parentorg is read below. For parents new in the file, it is
            // setParentOrg that fills parentorg.
            this.setBackEndFieldsValue(rowData, customParams);
            opEntity = rowData.getOpEntity();
            if (opEntity.get("index") == null) {
                DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
                long parentOrgId = parentOrg.getLong("id");
                parentOrgNumber = parentOrg.getString("number");
                Integer index = 1;
                // An in-file counter takes priority over the database value. The default is 1.
                if (this.maxIndexUnderOrgMap.containsKey(parentOrgNumber)) {
                    index = this.maxIndexUnderOrgMap.get(parentOrgNumber);
                } else if (maxIndexUnderOrg.containsKey(parentOrgId)) {
                    index = maxIndexUnderOrg.get(parentOrgId);
                }

                // Capped. Once MAX_INDEX is reached, every further child of that parent gets
                // MAX_INDEX too.
                if (index > AdminOrgConstants.MAX_INDEX) {
                    index = AdminOrgConstants.MAX_INDEX;
                }

                opEntity.set("index", index);
                // Example: the database gives 5 for parent P. The first new child gets 5 and the
                // map stores 6; the next child under P gets 6.
                this.maxIndexUnderOrgMap.put(parentOrgNumber, index + 1);
            }

            long parentOrgId = opEntity.getLong("parentorg.id");
            opEntity.set("adminorgboid", parentOrgId);
            // Only parents that are neither new in this file nor left out of the history query are
            // swapped for their history version.
            if (!this.importValidationModel.getCurExcelNewNumbers().contains(opEntity.getDynamicObject("parentorg").getString("number")) && needQueryParentHisOrg.containsKey(opEntity.getString("name") + opEntity.getLong("parentorg.id"))) {
                opEntity.set("parentorg", orgHisData.get(opEntity.getLong("parentorg.id")));
            }
        }
    }

    /**
     * Gives each queued new org the corporate org of its parent. Resolved entries are removed, and
     * the rest are retried one level deeper. A parent that is itself new and not yet resolved can
     * be resolved in a later round, since orgMap holds the same op entities as the cached rows.
     * The recursion ends when the map is empty or the depth exceeds MAX_ORG_LEVEL, which logs the
     * leftovers.
     */
    private void findParentCorporateOrg(Map<Long, DynamicObject> orgMap, Map<Long, String> orgIdParentNumberMap, Map<String, DynamicObject> parentOrgCorporateOrgMap, int recursionDepth) {
        if (!CollectionUtils.isEmpty(orgIdParentNumberMap)) {
            if (recursionDepth > AdminOrgConstants.MAX_ORG_LEVEL) {
                LOG.info(String.format(Locale.ROOT, "The following org don't have corporateorg %s", orgIdParentNumberMap.values()));
            } else {
                Iterator<Map.Entry<Long, String>> iterator = orgIdParentNumberMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<Long, String> next = iterator.next();
                    Long orgId = next.getKey();
                    String parentOrgNumber = next.getValue();
                    DynamicObject corporateOrg = parentOrgCorporateOrgMap.get(parentOrgNumber);
                    // The per-parent cache also holds null results from the database. Such a
                    // parent is not looked up again, so its children wait until the depth limit.
                    if (!parentOrgCorporateOrgMap.containsKey(parentOrgNumber)) {
                        MultiSheetRowData sheetRowData = this.importValidationModel.curExcelOrgCache.get(parentOrgNumber);
                        if (sheetRowData != null) {
                            corporateOrg = sheetRowData.getOpEntity().getDynamicObject("corporateorg");
                            if (corporateOrg != null) {
                                parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                            } else if (!HRStringUtils.equals("homs_batchorgentityadd", sheetRowData.getMainEntity())) {
                                long parentOrgId = sheetRowData.getOpEntity().getLong("adminorg.id");
                                corporateOrg = this.importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getDynamicObject("corporateorg");
                                parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                            }
                        } else {
                            // The parent is not a row in this file, so its corporate org comes
                            // from the loaded database object.
                            DynamicObject curOrgDyn = orgMap.get(orgId);
                            long parentOrgId = curOrgDyn.getLong("parentorg.id");
                            corporateOrg = this.importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId).getDynamicObject("corporateorg");
                            parentOrgCorporateOrgMap.put(parentOrgNumber, corporateOrg);
                        }
                    }

                    if (corporateOrg != null) {
                        (orgMap.get(orgId)).set("corporateorg", corporateOrg);
                        iterator.remove();
                    }
                }

                this.findParentCorporateOrg(orgMap, orgIdParentNumberMap, parentOrgCorporateOrgMap, recursionDepth + 1);
            }
        }
    }

    /**
     * Walks the op entity's properties. It skips ignored keys, names absent from the database
     * object, names containing "_id" and "multilanguagetext". Each remaining property is kept,
     * cleared or copied from oldEntity.
     */
    private void setOldOrClearPropValue(JSONObject columnData, DynamicObject opEntity, Set<String> propSet, DynamicObject oldEntity) {
        DataEntityPropertyCollection properties = opEntity.getDynamicObjectType().getProperties();
        Iterator propertyIterator = properties.iterator();

        while(true) {
            IDataEntityProperty property;
            String propertyName;
            do {
                do {
                    do {
                        do {
                            if (!propertyIterator.hasNext()) {
                                Object cityImportData = columnData.get("city");
                                Object countryImportData = columnData.get("companyarea");
                                // city and companyarea are in the ignore set. Here they are copied
                                // from the database together, and only when neither column was
                                // imported, so a new city is never paired with the old area.
                                if (cityImportData == null && countryImportData == null) {
                                    opEntity.set("city", oldEntity.get("city"));
                                    opEntity.set("companyarea", oldEntity.get("companyarea"));
                                }

                                return;
                            }

                            property = (IDataEntityProperty)propertyIterator.next();
                            propertyName = property.getName();
                        } while(this.basicCopyIgnoreKeys.contains(propertyName));
                    } while(!propSet.contains(propertyName));
                } while(propertyName.contains("_id"));
            } while("multilanguagetext".equals(propertyName));

            Object excelData = columnData.get(propertyName);
            if (excelData != null) {
                // An imported value reading "null", in any case, clears the property. Any other
                // imported value is left as imported.
                if (HRStringUtils.equalsIgnoreCase("null", String.valueOf(excelData))) {
                    opEntity.set(property, null);
                }
            } else if (property instanceof MuliLangTextProp) {
                ILocaleString oldLocaleString = oldEntity.getLocaleString(propertyName);
                ILocaleString curOrgLocalString = opEntity.getLocaleString(propertyName);
                // Each locale value of the stored text is copied onto the current text.
                oldLocaleString.forEach(((ILocaleValue) curOrgLocalString)::setItem);
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection oldMulBaseData = oldEntity.getDynamicObjectCollection(propertyName);
                if (!CollectionUtils.isEmpty(oldMulBaseData)) {
                    DynamicObjectCollection curMulBaseData = opEntity.getDynamicObjectCollection(propertyName);
                    Iterator oldMulBaseDataIterator = oldMulBaseData.iterator();

                    // Appends one row per stored entry carrying only fbasedataid, after whatever
                    // the collection already holds.
                    while (oldMulBaseDataIterator.hasNext()) {
                        DynamicObject oldMulBaseDatum = (DynamicObject) oldMulBaseDataIterator.next();
                        DynamicObject curMulBaseDatum = new DynamicObject(curMulBaseData.getDynamicObjectType());
                        curMulBaseDatum.set("fbasedataid", oldMulBaseDatum.get("fbasedataid"));
                        curMulBaseData.add(curMulBaseDatum);
                    }
                }
            } else {
                opEntity.set(propertyName, oldEntity.get(propertyName));
            }
        }
    }

    /**
     * Stamps the back-end fields onto one add or change row and resolves its parent and country.
     */
    private void setBackEndFieldsValue(MultiSheetRowData entityRowData, Map<String, Object> customParams) {
        DynamicObject opEntity = entityRowData.getOpEntity();
        opEntity.set("bsed", this.importValidationModel.getEffDate());
        JSONObject columnData = entityRowData.getBillData().getData().getJSONObject("data").getJSONObject(entityRowData.getMainEntity());
        if (HRStringUtils.equals("homs_batchorgentityadd", entityRowData.getMainEntity())) {
            opEntity.set("orgid", opEntity.getLong("adminorg"));
            // New orgs take their establishment date as start date instead of the effective date,
            // and their allocated adminorg id as orgid.
            opEntity.set("bsed", opEntity.getDate("establishmentdate"));
        }

        // An org type id that is not in orgTypeMap sets adminorgtype to null.
        opEntity.set("adminorgtype", this.orgTypeMap.get(opEntity.getLong("adminorgtype.id")));
        opEntity.set("bsled", OrgChgUtil.getDefaultBsled());
        opEntity.set("billid", customParams.get("billid"));
        opEntity.set("importbatch", customParams.get("importbatch"));
        // Example: row number 5 gives sequence 1.
        opEntity.set("sequence", entityRowData.getRownum() - 4);
        opEntity.set("createtime", new Date());
        opEntity.set("creator", RequestContext.get().getCurrUserId());
        opEntity.set("issyspreset", 0);
        opEntity.set("changetype", this.importValidationModel.getEntryNumberChgTypeMap().get(entityRowData.getMainEntity()));
        DynamicObject parentOrg = opEntity.getDynamicObject("parentorg");
        // A parent given only in the raw data points at an org from this file, so it is resolved
        // from the cached row.
        if (parentOrg == null && columnData.getJSONObject("parentorg") != null) {
            this.setParentOrg(entityRowData, columnData);
        }

        long parentOrgId = opEntity.getLong("parentorg.id");
        if (parentOrgId != 0L && this.importValidationModel.curBatchChgOrgInfoInDB.containsKey(parentOrgId)) {
            // A parent present in the loaded database data is replaced by that full object.
            opEntity.set("parentorg", this.importValidationModel.curBatchChgOrgInfoInDB.get(parentOrgId));
        }

        DynamicObject city = opEntity.getDynamicObject("city");
        if (city != null) {
            DynamicObject country = opEntity.getDynamicObject("companyarea");
            // A country that was not imported is derived from the city using the loaded
            // city-to-area map.
            if (country == null) {
                country = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_country"));
                country.set("id", this.importValidationModel.cityCompanyareaMapDB.get(city.getLong("id")));
                opEntity.set("companyarea", country);
            }
        }

    }

    /**
     * Filled only once. These fields are stamped, derived or rebuilt elsewhere, so
     * setOldOrClearPropValue must not overwrite them with stored values.
     */
    private void setBasicCopyIgnoreKeysAndTransKey() {
        if (CollectionUtils.isEmpty(this.basicCopyIgnoreKeys)) {
            this.basicCopyIgnoreKeys = Sets.newHashSet("id", "bsed", "bsled", "billid", "importbatch", "sequence", "createtime", "creator", "issyspreset", "modifytime", "modifier", "changedescription", "city", "companyarea", "cooprelentryentity");
        }

    }

    /**
     * Builds a minimal haos_adminorgdetail object for a parent that is a row in this file. Its id
     * and boid are both that row's allocated adminorg id. The parent row must be in
     * curExcelOrgCache, and its adminorg must already be set.
     */
    private void setParentOrg(MultiSheetRowData entityRowData, JSONObject columnData) {
        ImportValidationModel.rowData.set(entityRowData);
        String parentOrgNumber = columnData.getJSONObject("parentorg").getString("number");
        MultiSheetRowData parentRowData = this.importValidationModel.curExcelOrgCache.get(parentOrgNumber);
        DynamicObject parentOpEntity = parentRowData.getOpEntity();
        DynamicObject parentOrgDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
        parentOrgDyn.set("id", parentOpEntity.getLong("adminorg"));
        parentOrgDyn.set("number", parentOpEntity.getString("number"));
        parentOrgDyn.set("boid", parentOpEntity.getLong("adminorg"));
        parentOrgDyn.set("adminorgtype", parentOpEntity.getDynamicObject("adminorgtype"));
        entityRowData.getOpEntity().set("parentorg", parentOrgDyn);
    }

    /**
     * Resolves both sides of a merge or split row. Members that are rows in this file become
     * copies of their op entities, with the row's adminorg as id. Members already resolved to
     * existing orgs are appended after them.
     */
    private void setNewOrgToMergeOrSplit(MultiSheetRowData entityRowData, JSONObject columnData, Long changeType) {
        String singleName = "";
        String multipleName = "";
        if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(changeType)) {
            singleName = "aftermerge_org";
            multipleName = "beforemerge_org";
        } else {
            singleName = "beforesplit_org";
            multipleName = "aftersplit_org";
        }

        ImportValidationModel.rowData.set(entityRowData);
        String singleOrgNumber = columnData.getJSONObject(singleName).getString("number");
        MultiSheetRowData singleRowData = this.importValidationModel.curExcelOrgCache.get(singleOrgNumber);
        // The single side is filled from the file only when the import did not already resolve it.
        if (singleRowData != null && entityRowData.getOpEntity().getDynamicObject(singleName) == null) {
            DynamicObject singleOpEntity = singleRowData.getOpEntity();
            DynamicObject singleOrgDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
            HRDynamicObjectUtils.copy(singleOpEntity, singleOrgDyn);
            singleOrgDyn.set("id", singleOpEntity.get("adminorg"));
            entityRowData.getOpEntity().set(singleName, singleOrgDyn);
        }

        String multipleOrgNumber = columnData.getJSONObject(multipleName).getString("number");
        // The multiple side is a comma-separated list of numbers. A number with no row in this
        // file adds nothing in this loop.
        String[] orgNumberArr = multipleOrgNumber.split(",");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

        for (String orgNumber : orgNumberArr) {
            MultiSheetRowData addRowData = this.importValidationModel.curExcelOrgCache.get(orgNumber);
            if (addRowData != null) {
                DynamicObject addOpEntity = addRowData.getOpEntity();
                DynamicObject addOrgDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
                HRDynamicObjectUtils.copy(addOpEntity, addOrgDyn);
                addOrgDyn.set("id", addOpEntity.get("adminorg"));
                dynamicObjects.add(addOrgDyn);
            }
        }

        DynamicObjectCollection multipleDys = entityRowData.getOpEntity().getDynamicObjectCollection(multipleName);
        Iterator multipleDyIterator = multipleDys.iterator();

        while (multipleDyIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) multipleDyIterator.next();
            DynamicObject chgOrgDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
            HRDynamicObjectUtils.copy(dynamicObject, chgOrgDyn);
            chgOrgDyn.set("id", dynamicObject.getLong("id"));
            dynamicObjects.add(chgOrgDyn);
        }

        // An empty result leaves the row's existing collection untouched.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            entityRowData.getOpEntity().set(multipleName, dynamicObjects);
        }

    }
}
