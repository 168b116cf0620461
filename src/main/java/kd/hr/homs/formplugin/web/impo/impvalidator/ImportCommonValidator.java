/*
 * Runs per-row validations for an imported, multi-sheet batch change bill of administrative
 * organizations, and turns each failed rule into a CalibratorBean that holds a resource key, a
 * localized message and its format arguments. Most checks read the current row from
 * ImportValidationModel.rowData, and number and parent checks also read
 * ImportValidationModel.importValidationOrgBO, so both holders must be set for the row before any
 * check is called. The ImportValidationModel argument supplies batch-wide lookups: database
 * snapshots of the orgs being changed, orgs and numbers held by applying bills, orgs added or
 * stopped in the same workbook, permission results and the managing org. Most public checks return
 * a fresh error list, whetherPropChangedCheck appends to the caller's list, the permission helpers
 * return booleans, and the cooperation-loop and four-layer checks are passed to the two injected
 * validators.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.common.model.OrgNameBean;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * Hims公共导入体检器
 */
public class ImportCommonValidator {

    /**
     * Written to only by validateHrPerm and validatePermWithBu, when an org id has no entry in
     * curBatchChgOrgInfoInDB.
     */
    private static final Log logger = LogFactory.getLog(ImportCommonValidator.class);

    /**
     * Field names whose imported text length is compared with each field's configured maximum by
     * validateFiledTextLength. The getter returns this list object itself, not a copy, so a caller
     * that adds or removes names changes the list that every later caller sees.
     */
    private static List<String> textLenNeedCheckProps = Lists.newArrayList("changedescription", "number",
            "name", "simplename", "description", "positioning", "mainduty", "safedescription", "detailaddress",
            "groupvision", "groupmission");

    /**
     * Used only by validateCoopRelLoop, and org4LayerModelValidator only by
     * validateOrg4LayerModel; both are fixed at construction.
     */
    private OrgCoopRelLoopValidator coopRelLoopValidator;
    private Org4LayerModelValidator org4LayerModelValidator;

    /**
     * Both delegates are stored as given with no null check, so a null delegate only fails when
     * its matching validate method is called.
     */
    public ImportCommonValidator(OrgCoopRelLoopValidator coopRelLoopValidator, Org4LayerModelValidator org4LayerModelValidator) {
        this.coopRelLoopValidator = coopRelLoopValidator;
        this.org4LayerModelValidator = org4LayerModelValidator;
    }


    public static List<String> getTextLenNeedCheckProps() {
        return textLenNeedCheckProps;
    }

    /**
     * 行政组织校验
     *
     * @param importValidationModel 导入体检器模型
     * @param changeTypeId          组织变动类型ID
     * @return 校验结果
     */
    public List<CalibratorBean> validateOrg(ImportValidationModel importValidationModel, Long changeTypeId) {
        // One list collects the errors for every org referenced by the row, so a merge row with
        // three source orgs can report the same kind of error three times with different org
        // arguments.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(4);
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        String mainEntity = rowData.getMainEntity();
        // The org fields to check depend on the bill type: a merge row checks every source org
        // plus the single target org, a split row checks every resulting org plus the single
        // source org, and any other row checks only its adminorg field.
        if (HRStringUtils.equals(mainEntity, "homs_batchorgmerge")) {
            DynamicObjectCollection beforeMergeOrgS =
                    rowData.getOpEntity().getDynamicObjectCollection("beforemerge_org");
            DynamicObject afterMergeOrg = rowData.getOpEntity().getDynamicObject("aftermerge_org");
            // Each org goes through the permission checks and then the applying-bill conflict
            // check. A target org that did not resolve is null, and both helpers return at once
            // for null.
            for (DynamicObject beforeMergeOrg : beforeMergeOrgS) {
                validateOneOrg(importValidationModel, changeTypeId, beforeMergeOrg, errorList);
                validateInOtherChg(importValidationModel, beforeMergeOrg, errorList, changeTypeId);
            }
            validateOneOrg(importValidationModel, changeTypeId, afterMergeOrg, errorList);
            validateInOtherChg(importValidationModel, afterMergeOrg, errorList, changeTypeId);

        } else if (HRStringUtils.equals(mainEntity, "homs_batchorgsplit")) {
            // Split mirrors merge with the roles reversed: the collection holds the resulting
            // orgs, and the single object is the org being split.
            DynamicObjectCollection afterSplitOrgS =
                    rowData.getOpEntity().getDynamicObjectCollection("aftersplit_org");
            DynamicObject beforeSplitOrg = rowData.getOpEntity().getDynamicObject("beforesplit_org");
            for (DynamicObject afterSplitOrg : afterSplitOrgS) {
                validateOneOrg(importValidationModel, changeTypeId, afterSplitOrg, errorList);
                validateInOtherChg(importValidationModel, afterSplitOrg, errorList, changeTypeId);
            }
            validateOneOrg(importValidationModel, changeTypeId, beforeSplitOrg, errorList);
            validateInOtherChg(importValidationModel, beforeSplitOrg, errorList, changeTypeId);
        } else {
            // All other bill types carry the org in adminorg. When that field is unresolved the
            // row adds no error here.
            DynamicObject orgDyn = rowData.getOpEntity().getDynamicObject("adminorg");
            validateOneOrg(importValidationModel, changeTypeId, orgDyn, errorList);
            validateInOtherChg(importValidationModel, orgDyn, errorList, changeTypeId);
        }
        return errorList;
    }

    /**
     * Adds up to two errors for one org: one when it is outside the user's org permission and one
     * when its managing business unit differs from the model's current managing org.
     */
    private void validateOneOrg(ImportValidationModel importValidationModel, Long changeTypeId, DynamicObject orgDyn, List<CalibratorBean> errorList) {
        // Unresolved orgs are left to field-level import checks, so this method adds nothing for
        // them.
        if (orgDyn == null) {
            return;
        }
        //合并、拆分时，新增的组织或修改的原来的组织
        if (changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE) ||
                changeTypeId.equals(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT)) {
            for (Pair<String, String> numberNamePair : importValidationModel.newAddOrgNumberNamePairMap.keySet()) {
                if (HRStringUtils.equals(orgDyn.getString("number"), numberNamePair.getKey())) {
                    //本批次新增的组织不做权限校验
                    return;
                }
            }
        }
        // The two checks are independent: an org outside permission that also belongs to another
        // business unit gets two entries, and the first shows "number/name".
        if (!validatePerm(importValidationModel, orgDyn.getLong("id"))) {
            errorList.add(new CalibratorBean("ImportCommonValidator_15",
                    ResManager.loadKDString("行政组织“%s”不在用户权限范围内，请修改", "ImportCommonValidator_15", "odc-homs-formplugin"),
                    new Object[]{orgDyn.getString("number") + "/" + orgDyn.getString("name")}));
        }
        // validatePermWithBu looks the org up by id in curBatchChgOrgInfoInDB and fails when it is
        // missing there, so every org that reaches this line must be in that snapshot to pass.
        if (!validatePermWithBu(importValidationModel, orgDyn)) {
            errorList.add(new CalibratorBean("ImportCommonValidator_27",
                    ResManager.loadKDString("只能调整组织体系管理组织为“%s”的行政组织", "ImportCommonValidator_27", "odc-homs-formplugin"),
                    new Object[]{importValidationModel.getOrgName()}));
        }
    }

    /**
     * 组织协作关系循环校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> validateCoopRelLoop(ImportValidationModel importValidationModel) {
        // The delegate builds its own result list from the model; this method adds nothing to it.
        return this.coopRelLoopValidator.validate(importValidationModel);
    }

    /**
     * 字段文本类型可填写的最大字数校验
     *
     * @param textLenCheckProps 需要校验的文本字段
     * @return 校验结果
     */
    public List<CalibratorBean> validateFiledTextLength(List<String> textLenCheckProps) {
        // The current row's operation entity supplies the values, and its dynamic type supplies
        // each field's metadata, including maximum length and display name.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        DynamicObjectType objectType = opEntity.getDynamicObjectType();
        // Every listed name must resolve to a property of the row's type that can be cast to
        // TextProp. A name missing from the type gives null and fails at getMaxLenth, and any
        // other property type fails the cast.
        textLenCheckProps.forEach(prop -> {
            DynamicProperty property = objectType.getProperty(prop);
            String propChValue = "";
            String propEnValue = "";
            // Multilingual fields are checked in the Chinese and English values only. Plain text
            // fields put their single value in propChValue and leave propEnValue empty, so that
            // field can only produce the ".zh_CN" error.
            if (property instanceof MuliLangTextProp) {
                propChValue = opEntity.getLocaleString(prop).getLocaleValue_zh_CN();
                propEnValue = opEntity.getLocaleString(prop).getLocaleValue_en();
            } else {
                propChValue = opEntity.getString(prop);
            }
            TextProp textProp = (TextProp) property;
            // Length is counted in Java chars. With a maximum of 50, a 51-char Chinese value gives
            // an error whose first argument is the display name plus ".zh_CN" and whose second
            // argument is 50; a 50-char value passes.
            int maxLenth = textProp.getMaxLenth();
            String propDisplayName = textProp.getDisplayName().getLocaleValue();
            if (HRStringUtils.isNotEmpty(propChValue) && propChValue.length() > maxLenth) {
                errorList.add(new CalibratorBean("ImportCommonValidator_0",
                        ResManager.loadKDString("“%1$s”内容超长，只支持填写“%2$s”",
                                "ImportCommonValidator_0", "odc-homs-formplugin"),
                        new Object[]{propDisplayName + ".zh_CN", maxLenth}));
            }
            // The English value is measured against the same maximum as the Chinese one, and an
            // over-long value gets its own entry suffixed ".en_US", so one field can add two
            // errors.
            if (HRStringUtils.isNotEmpty(propEnValue) && propEnValue.length() > maxLenth) {
                errorList.add(new CalibratorBean("ImportCommonValidator_0",
                        ResManager.loadKDString("“%1$s”内容超长，只支持填写“%2$s”",
                                "ImportCommonValidator_0", "odc-homs-formplugin"),
                        new Object[]{propDisplayName + ".en_US", maxLenth}));
            }
        });
        return errorList;
    }

    /**
     * 排序号校验
     *
     * @return 校验结果
     */
    public List<CalibratorBean> validateIndex() {
        // Accepts only whole numbers from 1 to 99999, judged from both the converted entity value
        // and the raw text in the import JSON.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        String index = curRowData.getOpEntity().getString("index");
        // No index in the entity means the column was not filled or not converted, and that is
        // accepted.
        if(null == index) {
            return errorList;
        }
        // The raw text is read back from the import JSON because the converted value alone cannot
        // show whether the user wrote a decimal point.
        JSONObject importData = curRowData.getBillData().getData().getJSONObject("data").getJSONObject(curRowData.getMainEntity());

        // The entity's index text must parse as a long here, or parseLong throws
        // NumberFormatException.
        long indexValue = Long.parseLong(index);
        CalibratorBean bean = new CalibratorBean("ImportCommonValidator_1", ResManager.loadKDString("排序号只能填写1-99999之间的整数", "ImportCommonValidator_1", "odc-homs-formplugin"),
                new Object[]{});
        String indexStr = importData.getString("index");
        // Any text after a decimal point makes decimalNum zero or more, even when it is all zeros.
        // For example, "12.0" gives 0 and "12.5" gives 5, and both are rejected, while "12" gives
        // -1 and passes if in range. The raw "index" entry must exist, since contains is called on
        // it.
        long decimalNum = indexStr.contains(".") ? Long.parseLong(indexStr.split("\\.")[1]) :  -1;
        // The range test comes first, so "0" or "100000" is rejected without the decimal test.
        // Either failure adds the same single message.
        if(indexValue < 1 || indexValue > 99999) {
            errorList.add(bean);
        } else {
            if (decimalNum >= 0) {
                errorList.add(bean);
            }
        }
        return errorList;
    }

    /**
     * 所在国家地区与所在城市关联性校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> validateCompanyAreaCity(ImportValidationModel importValidationModel) {
        // Checks that the chosen city belongs to the chosen country or region, using the
        // city-to-country map held on the model.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(2);
        DynamicObject countryareaDo = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("companyarea");
        DynamicObject cityDo = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("city");
        // If either field is empty there is nothing to relate, so no error is added.
        if (countryareaDo == null || cityDo == null) {
            return errorList;
        }
        // A city with no entry in cityCompanyareaMapDB gives null and is accepted, as is a country
        // id of 0.
        Long cityCountryId = importValidationModel.cityCompanyareaMapDB.get(cityDo.getLong("id"));
        long countryId = countryareaDo.getLong("id");
        // cityCountryId is unboxed for the comparison, so ids are compared by value. For example,
        // a city mapped to 1001 with country 1002 gives an error naming both, and 1001 with 1001
        // passes.
        if (cityCountryId != null && countryId != 0 && cityCountryId != countryId) {
            errorList.add(new CalibratorBean("ImportCommonValidator_2",
                    ResManager.loadKDString("所在城市“%1$s”不属于国家/地区“%2$s”，请修改", "ImportCommonValidator_2", "odc-homs-formplugin"),
                    new Object[]{cityDo.getString("name"), countryareaDo.getString("name")}));
        }
        return errorList;
    }

    /**
     * 成立日期与生效日期关联性校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> validateEstablishmentDate(ImportValidationModel importValidationModel) {
        // Rules differ by bill: a new org's establishment date may not be later than the change's
        // effective date, and an existing org's establishment date may not change at all.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        Date establishmentdate = opEntity.getDate("establishmentdate");
        // For an add bill with no establishment date nothing is checked. When the date is present,
        // the model's effective date must be non-null for formatDate.
        if (HRStringUtils.equals(ImportValidationModel.rowData.get().getMainEntity(), "homs_batchorgentityadd")) {
            //新增单据
            Optional.ofNullable(establishmentdate).ifPresent(date -> {
                // Both dates go through DateUtils.formatDate and LocalDate.parse, so only the
                // calendar day counts, and formatDate's output must be an ISO yyyy-MM-dd string.
                // An establishment date later on the same day as the effective date still passes.
                LocalDate LocalEstablishDate = LocalDate.parse(DateUtils.formatDate(date));
                LocalDate localEffDate = LocalDate.parse(DateUtils.formatDate(importValidationModel.getEffDate()));
                if (LocalEstablishDate.isAfter(localEffDate)) {
                    errorList.add(new CalibratorBean("ImportCommonValidator_18",
                            ResManager.loadKDString("成立日期应早于或等于组织调整生效日期", "ImportCommonValidator_18", "odc-homs-formplugin"),
                            new Object[]{}));
                }
            });
        } else {
            //信息变动单据
            DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
            // Without a resolved org or an imported establishment date there is nothing to compare
            // against.
            if(Objects.nonNull(curOrg) && Objects.nonNull(establishmentdate)) {
                LocalDate newEstablishDate = LocalDate.parse(DateUtils.formatDate(establishmentdate));
                // The org must be present in curBatchChgOrgInfoInDB, because its stored
                // establishment date is read without a null check.
                DynamicObject curOrgOldInfo = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
                Date oldEstablishDate = curOrgOldInfo.getDate("establishmentdate");
                // When the stored record has no establishment date, any new value is accepted.
                // Otherwise the imported day must equal the stored day exactly.
                Optional.ofNullable(oldEstablishDate).ifPresent(date -> {
                    LocalDate localEffDate = LocalDate.parse(DateUtils.formatDate(date));
                    if (!newEstablishDate.isEqual(localEffDate)) {
                        errorList.add(new CalibratorBean("ImportCommonValidator_23",
                                ResManager.loadKDString("成立日期不允许修改", "ImportCommonValidator_23", "odc-homs-formplugin"),
                                new Object[]{}));
                    }
                });
            }

        }

        return errorList;
    }

    /**
     * 行政组织4层模型校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> validateOrg4LayerModel(ImportValidationModel importValidationModel) {
        // The delegate owns both the result list and the layer rules.
        return this.org4LayerModelValidator.doValidation(importValidationModel);
    }

    /**
     * 同一组织下存在多种变动方式的校验
     *
     * @param importValidationModel 导入体检器模型
     */
    private void validateInOtherChg(ImportValidationModel importValidationModel, DynamicObject curOrg,
                                                             List<CalibratorBean> errorList, Long changeTypeId) {
        // Reports an org that already appears in an applying bill of some change type, because one
        // org may not take several changes at once.
        if(curOrg == null) {
            return;
        }
        Long orgId = curOrg.getLong("id");
        // applyingChgTypeOrgMap maps a change type id to the ids of orgs in applying bills of that
        // type. 0 means the org is in none of them.
        Long sceneTypeId = getSceneTypeByChgSceneOrg(importValidationModel.applyingChgTypeOrgMap, orgId);
        // 没有变动场景
        if (sceneTypeId.equals(0L)) {
            return;
        }
        // 组织所在在途单据的单号
        String billNo = "";
        // The bill number is the key of the first billNoOrgMap entry, in iteration order, whose
        // org set contains the org. An org in several bills is reported with only one of them.
        for (Map.Entry<String, Set<Long>> entry : importValidationModel.billNoOrgMap.entrySet()) {
            if (entry.getValue().contains(orgId)) {
                billNo = entry.getKey();
                break;
            }
        }
        // 没有对应的单号
        if (HRStringUtils.isEmpty(billNo)) {
            return;
        }
        // 组织存在多个变动方式，不能调整
        errorList.add(new CalibratorBean("ImportCommonValidator_3",
                ResManager.loadKDString("“%1$s”/“%2$s”中已存在单据“%3$s”的“%4$s”，不允许同时对组织进行多种变动操作",
                        "ImportCommonValidator_3", "odc-homs-formplugin"),
                new Object[]{curOrg.getString("number"), curOrg.getString("name"),
                        billNo, importValidationModel.getChangeTypeInfo().get(sceneTypeId).getString("name")}));
    }

    /**
     * 根据组织找到对应的变动方式
     *
     * @param chgSceneOrgMap 变动方式组织
     * @param orgId          组织id
     * @return 变动方式id，0则说明不存在变动方式
     */
    private Long getSceneTypeByChgSceneOrg(Map<Long, Set<Long>> chgSceneOrgMap, Long orgId) {
        // Returns the key of the first entry, in the map's iteration order, whose org set contains
        // orgId. It returns 0 both for an empty map and for no match, and callers treat 0 as
        // meaning no change type.
        Long sceneTypeId = 0L;
        if (CollectionUtils.isEmpty(chgSceneOrgMap)) {
            return sceneTypeId;
        }
        for (Map.Entry<Long, Set<Long>> entry : chgSceneOrgMap.entrySet()) {
            if (entry.getValue().contains(orgId)) {
                sceneTypeId = entry.getKey();
                break;
            }
        }
        return sceneTypeId;
    }

    /**
     * 变动场景、变动原因校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> validateChangeInfo(ImportValidationModel importValidationModel, Long changeTypeId) {
        // The scene check runs first because it yields the scene's linked reasons, which the
        // reason check needs. When the scene is missing or wrong that list is null, so an imported
        // reason is then reported as not linked.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(2);

        DynamicObjectCollection changeReasons = validateChangeScene(importValidationModel, errorList, changeTypeId);

        validateChangeReason(importValidationModel, errorList, changeReasons, changeTypeId);

        return errorList;
    }

    /**
     * fastjson's get returns null both when the key is absent and when it holds JSON null, so
     * either counts as not imported. The row's bill data must contain data.<mainEntity>, or the
     * nested lookups throw.
     */
    private boolean notExistsField(MultiSheetRowData rowData, String fieldName) {
        final JSONObject importData = rowData.getBillData().getData().getJSONObject("data").getJSONObject(rowData.getMainEntity());
        return importData.get(fieldName) == null;
    }

    private DynamicObjectCollection validateChangeScene(ImportValidationModel importValidationModel,
                                                        List<CalibratorBean> errorList, Long changeTypeId) {
        // Returns the scene's changereason collection only when a scene is present and matches the
        // change type. Every other path returns null.
        DynamicObjectCollection changeReasons = null;
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        if (notExistsField(rowData, "changescene")) {
            return changeReasons;
        }
        // A scene the user explicitly cleared (raw "null") is reported by validateNotNullableProp,
        // and those messages are added before returning.
        List<CalibratorBean> list =
                validateNotNullableProp(rowData, Collections.singletonList("changescene"));
        if (!CollectionUtils.isEmpty(list)) {
            errorList.addAll(list);
            return changeReasons;
        }

        DynamicObject changeScene =
                (DynamicObject) ImportValidationModel.rowData.get().getOpEntity().get("changescene");
        // A scene that was imported but did not resolve stays null in the entity and is not
        // reported here.
        if (changeScene == null) {
            return changeReasons;
        }
        // The scene's orgchangetype.id must equal the bill's change type. For example, a scene of
        // another change type gives an error naming the expected change type's localized name.
        if (!changeTypeId.equals(changeScene.getLong("orgchangetype.id"))) {
            errorList.add(new CalibratorBean("ImportCommonValidator_7",
                    ResManager.loadKDString("需填写变动类型为“%s”的变动场景，请修改", "ImportCommonValidator_7", "odc-homs-formplugin"),
                    new Object[]{importValidationModel.getChangeTypeInfo().get(changeTypeId).getLocaleString("name").getLocaleValue()}));
            return changeReasons;
        }
        // Each entry of this collection holds the linked reason under fbasedataid, which the
        // reason check compares by id.
        changeReasons = (DynamicObjectCollection) changeScene.get("changereason");
        return changeReasons;
    }

    private void validateChangeReason(ImportValidationModel importValidationModel, List<CalibratorBean> errorList,
                                                DynamicObjectCollection changeReasons, Long changeTypeId) {
        // Checks that the imported change reason is one of the reasons linked to the validated
        // scene.
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        if (notExistsField(rowData, "changereason")) {
            return;
        }
        // A reason the user explicitly cleared ends the check here, and this method adds nothing
        // for it.
        List<CalibratorBean> list =
                validateNotNullableProp(rowData, Collections.singletonList("changereason"));
        if (!CollectionUtils.isEmpty(list)) {
            return;
        }

        DynamicObject changeReasonDo =
                (DynamicObject) ImportValidationModel.rowData.get().getOpEntity().get("changereason");
        // An imported reason that did not resolve stays null in the entity and is not reported
        // here.
        if (changeReasonDo == null) {
            return;
        }

        // The change type must be present in getChangeTypeInfo. Its localized name fills the
        // message for both errors below.
        String changeTypeName = importValidationModel.getChangeTypeInfo().get(changeTypeId)
                .getLocaleString("name").getLocaleValue();
        // A null list (scene absent, invalid or cleared) and an empty list are handled the same:
        // any resolved reason is reported as not linked.
        if (CollectionUtils.isEmpty(changeReasons)) {
            errorList.add(new CalibratorBean("ImportCommonValidator_9",
                    ResManager.loadKDString("需填写变动场景为“%s”关联的的变动原因，请修改", "ImportCommonValidator_9", "odc-homs-formplugin"),
                    new Object[]{changeTypeName}));
            return;
        }

        // 通过具体的变动原因进行判断，是否包含在变动场景中
        boolean exists = false;
        for (DynamicObject changeReason : changeReasons) {
            // Ids are compared as primitive longs. Every linked entry must have a non-null
            // fbasedataid, or getLong is called on null.
            if (changeReason.getDynamicObject("fbasedataid").getLong("id") == changeReasonDo.getLong("id")) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            errorList.add(new CalibratorBean("ImportCommonValidator_9",
                    ResManager.loadKDString("需填写变动场景为“%s”关联的的变动原因，请修改", "ImportCommonValidator_9", "odc-homs-formplugin"),
                    new Object[]{changeTypeName}));
        }
    }


    /**
     * 校验不可空属性
     *
     * @return 校验结果
     */
    public List<CalibratorBean> validateNotNullableProp(MultiSheetRowData curRowData, List<String> props) {
        // Reports fields the user explicitly cleared in the sheet. A field not imported at all, or
        // one that only failed to resolve, adds nothing here.
        JSONObject data = curRowData.getBillData().getData();
        JSONObject importData = data.getJSONObject("data").getJSONObject(curRowData.getMainEntity());
        DynamicObject opEntity = curRowData.getOpEntity();
        DataEntityPropertyCollection properties = opEntity.getDynamicObjectType().getProperties();
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(2);
        // properties.get may return null for an unknown name. That name then takes the plain-field
        // path, and building its message would fail on the null property.
        props.forEach(prop -> {
            IDataEntityProperty property = (IDataEntityProperty) properties.get(prop);
            //未导入该字段就跳过
            if (importData.get(prop) == null) {
                return;
            }
            AtomicBoolean isSetToNull = new AtomicBoolean(false);
            // A base-data field counts as cleared only when it did not resolve and every key of
            // its raw JSON object except importprop reads "null", ignoring case. For example,
            // {"number":"null","importprop":"number"} is cleared, and {"number":"X1"} is not.
            if (property instanceof BasedataProp) {
                DynamicObject dynamicObject = opEntity.getDynamicObject(prop);
                JSONObject jsonObject = importData.getJSONObject(prop);
                // An object with only an importprop key also stays flagged, since nothing clears
                // the flag. A resolved value is never flagged, whatever the raw text says.
                if (dynamicObject == null && jsonObject != null) {
                    isSetToNull.set(true);
                    jsonObject.forEach((key, value) -> {
                        if (HRStringUtils.equals(key, "importprop")) {
                            return;
                        }
                        if (!HRStringUtils.equalsIgnoreCase("null", String.valueOf(value))) {
                            isSetToNull.set(false);
                        }
                    });
                }
            } else if (property instanceof MuliLangTextProp) {
                // A multilingual field starts as cleared, so an empty or missing language object
                // is reported. Any language whose text is not "null" makes it filled.
                isSetToNull.set(true);
                JSONObject jsonObject = importData.getJSONObject(prop);
                if (jsonObject != null && !jsonObject.isEmpty()) {
                    jsonObject.forEach((code, val) -> {
                        if (!HRStringUtils.equalsIgnoreCase("null", jsonObject.getString(code))) {
                            isSetToNull.set(false);
                        }
                    });
                }
            } else {
                // Plain fields are cleared when their raw text is "null", ignoring case, so an
                // ordinary blank string is not reported.
                if (HRStringUtils.equalsIgnoreCase("null", importData.getString(prop))) {
                    isSetToNull.set(true);
                }
            }
            if (isSetToNull.get()){
                // The display name object itself is passed as the format argument, so the message
                // shows that object's string form.
                result.add(new CalibratorBean("ImportCommonValidator_10",
                        ResManager.loadKDString("%s不能为空， 请修改", "ImportCommonValidator_10", "odc-homs-formplugin"),
                        new Object[]{property.getDisplayName()}));
            }
        });
        return result;
    }

    /**
     * 行政组织名称、编码重复性校验
     *
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> orgNameAndNumberCheck(ImportValidationModel importValidationModel) {
        // Reports number clashes with existing org versions, applying bills and platform orgs, a
        // "!" in the number, and then name clashes under the parent.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(2);
        String newNumber = ImportValidationModel.importValidationOrgBO.get().getNewNumber();
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        // A missing number, or one written as "null", skips all number checks, but the name checks
        // below still run.
        if(newNumber != null && !HRStringUtils.equalsIgnoreCase("null", newNumber)) {
            // 本次导入的编码存在于当前行政组织生效的版本范围 中
            Map<String, List<DynamicObject>> curBatchNewNumberExistInDb = importValidationModel.getCurBatchNewNumberExistInDb();
            if (curBatchNewNumberExistInDb.containsKey(newNumber)) {
                // 生效日期在对应的数据版本的有开始结束日期之内
                boolean numberExist = false;
                // The reference date is the change's effective date, or, for an add bill, the new
                // org's establishment date, and the current time when neither is set.
                Date effDate = importValidationModel.getEffDate();
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    effDate = curRowData.getOpEntity().getDate("establishmentdate");
                }
                if (Objects.isNull(effDate)) {
                    effDate = new Date();
                }
                List<DynamicObject> numbers = curBatchNewNumberExistInDb.get(newNumber);
                for (DynamicObject number : numbers) {
                    Date endDate = number.getDate("bsled");
                    // A version still counts while the reference date is on or before its bsled
                    // end date. Every version's bsled must be non-null, or compareTo throws. For
                    // example, a version that ended before the reference date is ignored.
                    if (effDate.compareTo(endDate) <= 0) {
                        numberExist = true;
                        break;
                    }
                }
                // New orgs may not reuse a live number at all. A changed org may keep its own old
                // number, so only a number that differs from getOldNumber is reported.
                if (numberExist && HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_13",
                            ResManager.loadKDString("行政组织编码“%s”已存在，请修改", "ImportCommonValidator_13", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                } else if (numberExist && !HRStringUtils.equals(newNumber, ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_19",
                            ResManager.loadKDString("调整后行政组织编码“%s”已存在，请修改", "ImportCommonValidator_19", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                }
            }
            // applyingOrgNumbers holds numbers used in applying bills, and the same
            // add-versus-change rule decides whether a match is an error.
            if (importValidationModel.applyingOrgNumbers.contains(newNumber)) {
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_14",
                            ResManager.loadKDString("行政组织（编码：%s）已存在在途单据，请修改",
                                    "ImportCommonValidator_14", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                } else if(!HRStringUtils.equals(newNumber, ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_20",
                            ResManager.loadKDString("调整后行政组织编码“%s”已存在在途单据中，请修改",
                                    "ImportCommonValidator_20", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                }
            }
            // bosOrgNumbers holds numbers already used by platform administrative orgs or business
            // units, and again an unchanged old number passes for change bills.
            if (importValidationModel.bosOrgNumbers.contains(newNumber)) {
                if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
                    result.add(new CalibratorBean("ImportCommonValidator_17",
                            ResManager.loadKDString(
                                    "行政组织编码“%s”与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改",
                                    "ImportCommonValidator_17", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                } else if (!HRStringUtils.equals(newNumber, ImportValidationModel.importValidationOrgBO.get().getOldNumber())) {
                    result.add(new CalibratorBean("ImportCommonValidator_21",
                            ResManager.loadKDString(
                                    "调整后行政组织编码“%s”与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改",
                                    "ImportCommonValidator_21", "odc-homs-formplugin"),
                            new Object[]{newNumber}));
                }
            }
            // 校验编码中是否存在英文!或者中文!
            if (newNumber.contains("!") || newNumber.contains("！")) {
                result.add(new CalibratorBean("ImportCommonValidator_28",
                        ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改", "ImportCommonValidator_28", "odc-homs-formplugin"),
                        new Object[]{}));
            }
        }
        // Add bills check every language name against all names under the parent. Change bills use
        // a variant that lets an org keep its current name.
        if (HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd")) {
            addOrgNameExistCheck(importValidationModel, result);
        } else {
            infoOrgNameExistCheck(importValidationModel, result);
        }
        return result;
    }

    /**
     * 新增行政组织名称重复性校验
     *
     * @param importValidationModel 导入体检器模型
     * @param errorList             校验结果
     */
    private void addOrgNameExistCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        // Reports, for each language, a new name that clashes with a live org name or an
        // applying-bill name under the same parent.
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject parentOrg = curRowData.getOpEntity().getDynamicObject("parentorg");
        long parentOrgId = 0;
        // When the row has no parent and is not an add bill, the adminorg's parent is taken from
        // curBatchChgOrgInfoInDB, which must hold that org.
        if (parentOrg != null) {
            parentOrgId = parentOrg.getLong("id");
        } else if (!HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd") &&
                curRowData.getOpEntity().getDynamicObject("adminorg") != null) {
            // 应对修改父组织为空值的情况
            long orgId = curRowData.getOpEntity().getLong("adminorg.id");
            parentOrg = importValidationModel.curBatchChgOrgInfoInDB.get(orgId).getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                parentOrgId = parentOrg.getLong("id");
            }
        }
        // Without a parent id there is no sibling scope, so no name check is done.
        if (parentOrgId == 0L) {
            return;
        }
        // Both maps are keyed by parent id and then by language code. Either may be null when the
        // parent has no recorded names.
        Map<String, Set<OrgNameBean>> nameMultiLangMap = importValidationModel.curBatchUnderParentOrgNameSetMap.get(parentOrgId);
        Map<String, Set<String>> applyingNameMultiLangMap = importValidationModel.applyingOrgNameUnderParent.get(parentOrgId);
        ILocaleString nameLocaleString = curRowData.getOpEntity().getLocaleString("name");
        // The parent is copied into an effectively final local so the lambda can use it in
        // messages. It may be the database parent taken from the fallback branch.
        DynamicObject finalParentOrg = parentOrg;
        nameLocaleString.forEach((code, nameVal) -> {
            // The GLang entry of the locale string is skipped, and only real language codes are
            // compared.
            if (HRStringUtils.equalsIgnoreCase("GLang", code)) {
                return;
            }
            if (nameMultiLangMap != null) {
                Set<OrgNameBean> nameSet = nameMultiLangMap.get(code);
                if (nameSet != null) {
                    // The reference date follows the same rule as the number check: establishment
                    // date for add bills, otherwise the effective date, and the current time as a
                    // fallback.
                    Date effDate = importValidationModel.getEffDate();
                    if (HRStringUtils.equals("homs_batchorgentityadd", curRowData.getMainEntity())) {
                        effDate = curRowData.getOpEntity().getDate("establishmentdate");
                    }
                    if (effDate == null) {
                        effDate = new Date();
                    }
                    for (OrgNameBean orgNameBean : nameSet) {
                        // A clash needs an equal name and a version whose bsled is not before the
                        // reference date. The loop stops at the first clash, so each language
                        // reports at most once.
                        if (HRStringUtils.equals(nameVal, orgNameBean.getName()) && effDate.compareTo(orgNameBean.getBsled()) <= 0) {
                            errorList.add(new CalibratorBean("ImportCommonValidator_11",
                                    ResManager.loadKDString("“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改",
                                            "ImportCommonValidator_11", "odc-homs-formplugin"),
                                    new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                            break;
                        }
                    }
                }
            }
            if (applyingNameMultiLangMap != null) {
                Set<String> nameSet = applyingNameMultiLangMap.get(code);
                // Applying-bill names have no dates, so any equal name in the same language
                // clashes. This can add a second error for the same language beside the one above.
                if (nameSet != null && nameSet.contains(nameVal)) {
                    errorList.add(new CalibratorBean("ImportCommonValidator_12",
                            ResManager.loadKDString("在途单据中“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改",
                                    "ImportCommonValidator_12", "odc-homs-formplugin"),
                            new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                }

            }
        });
    }

    /**
     * 信息变更行政组织名称重复性校验
     *
     * @param importValidationModel 导入体检器模型
     * @param errorList             校验结果
     */
    private void infoOrgNameExistCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        // Same scope and date rules as addOrgNameExistCheck, except that a name equal to the org's
        // own current name in that language never counts as a clash.
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        DynamicObject parentOrg = curRowData.getOpEntity().getDynamicObject("parentorg");
        long parentOrgId = 0;
        if (parentOrg != null) {
            parentOrgId = parentOrg.getLong("id");
        } else if (!HRStringUtils.equals(curRowData.getMainEntity(), "homs_batchorgentityadd") &&
                curRowData.getOpEntity().getDynamicObject("adminorg") != null) {
            // 应对修改父组织为空值的情况
            long orgId = curRowData.getOpEntity().getLong("adminorg.id");
            // This fallback reads the parent from the database snapshot, which must contain the
            // adminorg.
            parentOrg = importValidationModel.curBatchChgOrgInfoInDB.get(orgId).getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                parentOrgId = parentOrg.getLong("id");
            }
        }
        if (parentOrgId == 0L) {
            return;
        }
        Map<String, Set<OrgNameBean>> nameMultiLangMap = importValidationModel.curBatchUnderParentOrgNameSetMap.get(parentOrgId);
        Map<String, Set<String>> applyingNameMultiLangMap = importValidationModel.applyingOrgNameUnderParent.get(parentOrgId);
        ILocaleString nameLocaleString = curRowData.getOpEntity().getLocaleString("name");
        DynamicObject finalParentOrg = parentOrg;
        // Without a resolved org there is no current name to exempt, so the check is skipped.
        if (curRowData.getOpEntity().getDynamicObject("adminorg") == null) {
            return;
        }
        // The current names come from the resolved adminorg. For example, keeping the zh name "A"
        // unchanged passes even though "A" appears among the parent's names.
        ILocaleString oldNameLocaleString = curRowData.getOpEntity().getDynamicObject("adminorg").getLocaleString("name");
        nameLocaleString.forEach((code, nameVal) -> {
            if (HRStringUtils.equalsIgnoreCase("GLang", code)) {
                return;
            }
            final String oldName = oldNameLocaleString.get(code);
            if (nameMultiLangMap != null) {
                Set<OrgNameBean> nameSet = nameMultiLangMap.get(code);
                if (nameSet != null) {
                    Date effDate = importValidationModel.getEffDate();
                    if (HRStringUtils.equals("homs_batchorgentityadd", curRowData.getMainEntity())) {
                        effDate = curRowData.getOpEntity().getDate("establishmentdate");
                    }
                    if (effDate == null) {
                        effDate = new Date();
                    }
                    for (OrgNameBean orgNameBean : nameSet) {
                        // The third condition exempts the org's current name, so only a new name
                        // equal to a live sibling name is reported.
                        if (HRStringUtils.equals(nameVal, orgNameBean.getName()) && effDate.compareTo(orgNameBean.getBsled()) <= 0 &&
                                !HRStringUtils.equals(nameVal, oldName)) {
                            errorList.add(new CalibratorBean("ImportCommonValidator_11",
                                    ResManager.loadKDString("“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改",
                                            "ImportCommonValidator_11", "odc-homs-formplugin"),
                                    new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                            break;
                        }
                    }
                }
            }
            if (applyingNameMultiLangMap != null) {
                Set<String> nameSet = applyingNameMultiLangMap.get(code);
                // The same exemption applies to names in applying bills.
                if (nameSet != null && nameSet.contains(nameVal) && !HRStringUtils.equals(nameVal, oldName)) {
                    errorList.add(new CalibratorBean("ImportCommonValidator_12",
                            ResManager.loadKDString("在途单据中“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改",
                                    "ImportCommonValidator_12", "odc-homs-formplugin"),
                            new Object[]{finalParentOrg.getString("name"), MultiLangEnum.getName(code), nameVal}));
                }

            }
        });
    }

    /**
     * 是否有组织权限
     *
     * @param importValidationModel 导入体检器模型
     * @param orgId                 组织id
     * @return 是否有权限
     */
    public boolean validatePerm(ImportValidationModel importValidationModel, Long orgId) {
        // Org permission is granted by an all-org flag or by membership of orgId in the permitted
        // set. With no permission result loaded, the answer is false.
        boolean flag = false;
        AuthorizedOrgResult permResult = importValidationModel.getPermResult();
        if (permResult == null) {
            return flag;
        }
        if (permResult.isHasAllOrgPerm()) {
            return true;
        }
        // An empty permitted set means no permission.
        flag = !CollectionUtils.isEmpty(permResult.getHasPermOrgs()) && permResult.getHasPermOrgs().contains(orgId);
        return flag;
    }

    /**
     * 是否有人员组织权限
     *
     * @param importValidationModel 导入体检器模型
     * @param orgId                 组织id
     * @return 是否有权限
     */
    public boolean validateHrPerm(ImportValidationModel importValidationModel, Long orgId) {
        // HR permission is granted per business unit, so the org's own id is first mapped to its
        // owning unit.
        HasPermOrgResult hrPermResult = importValidationModel.getHrPermResult();
        if (hrPermResult == null) {
            return false;
        }
        if (hrPermResult.hasAllOrgPerm()) {
            return true;
        }
        // An org missing from curBatchChgOrgInfoInDB cannot be mapped to a unit, so the lookup is
        // logged and permission is denied.
        DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(orgId);
        if (dynamicObject == null) {
            logger.error(" importValidationModel.curBatchChgOrgInfoInDB can not find org info");
            return false;
        }
        // 行政组织所属bu
        long buId = dynamicObject.getLong("org.id");
        // For example, an org whose stored org.id is 300 passes only when 300 is in the HR
        // permitted set.
        boolean flag = !CollectionUtils.isEmpty(hrPermResult.getHasPermOrgs()) && hrPermResult.getHasPermOrgs().contains(buId);
        return flag;
    }

    /**
     * 行政组织的体系管理组织是否为当前体系管理组织
     *
     * @param importValidationModel 导入体检器模型
     * @param parentOrg 行政组织
     * @return 校验是否通过
     */
    public boolean validatePermWithBu(ImportValidationModel importValidationModel, DynamicObject parentOrg){
        // Passes when the org's business unit is unset or equals the model's current managing org.
        // The parameter can be any administrative org, not only a parent.
        boolean flag = false;
        long org = importValidationModel.getOrg();
        AuthorizedOrgResult permResult = importValidationModel.getPermResult();
        // A missing permission result fails the check even though the result is not otherwise used
        // here.
        if (permResult == null) {
            return flag;
        }
        DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(parentOrg.getLong("id"));
        if (dynamicObject == null) {
            logger.error(" importValidationModel.curBatchChgOrgInfoInDB can not find org info");
            return flag;
        }
        // 行政组织所属bu
        long buId = dynamicObject.getLong("org.id");
        // A unit id of 0 means none is recorded and passes. For example, with a current org of
        // 100, unit 100 passes, unit 200 fails and unit 0 passes.
        if (buId != 0 && buId != org) {
            return false;
        }
        return true;
    }


    /**
     * 判断基础属性是否发生变化，若未发生变化，则给出提示
     *
     * @param importValidationModel 导入体检器模型
     * @param errorList             校验结果
     */
    public void whetherPropChangedCheck(ImportValidationModel importValidationModel, List<CalibratorBean> errorList) {
        // Adds an error when none of the imported fields differs from the org's stored record.
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        final DynamicObject opEntity = curRowData.getOpEntity();
        DynamicObject curOrg = opEntity.getDynamicObject("adminorg");
        // An unresolved org is left to other checks, and no "unchanged" error is raised for it.
        if(curOrg == null) {
            return;
        }
        // The stored record must exist for this org, because its type and values are read without
        // a null check.
        DynamicObject oldOrgInfo = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id"));
        final ImportBillData billData = curRowData.getBillData();
        final JSONObject importData = billData.getData().getJSONObject("data").getJSONObject(curRowData.getMainEntity());
        DynamicObjectType dynamicObjectType = oldOrgInfo.getDynamicObjectType();
        AtomicBoolean hashChanged = new AtomicBoolean(false);
        // Fields are visited in the raw import order. Once a change is found, the remaining
        // entries return at once, and returning from the lambda skips only the current entry.
        importData.forEach((prop, data) -> {
            if (hashChanged.get()) {
                return;
            }
            // The org key itself and the change description are always part of the row, so they
            // are never counted as changes.
            if (HRStringUtils.equals(prop, "adminorg") ||
                    HRStringUtils.equals(prop, "changedescription")) {
                return;
            }
            // Raw keys that are not properties of the stored type, such as change scene or reason,
            // are ignored.
            if (hasProp(dynamicObjectType, prop)) {
                DynamicProperty property = dynamicObjectType.getProperty(prop);
                // A base-data field that is empty in the stored record counts as changed even when
                // the import leaves it empty. Otherwise the two objects are compared by
                // OrgBatchBillCheckHelper.dynIsSame.
                if (property instanceof BasedataProp) {
                    // 根据prop是基础数据
                    if(oldOrgInfo.getDynamicObject(prop) == null) {
                        hashChanged.set(true);
                        return;
                    }
                    if (!OrgBatchBillCheckHelper.dynIsSame(opEntity.getDynamicObject(prop), oldOrgInfo.getDynamicObject(prop))) {
                        hashChanged.set(true);
                        return;
                    }
                } else if (property instanceof MuliLangTextProp) {
                    // 根据prop是多语字段
                    // 只修改了某语言的字段
                    Map<String, String> multiLangData = (Map<String, String>) data;
                    ILocaleString oldLocaleString = oldOrgInfo.getLocaleString(prop);
                    Optional.of(multiLangData).ifPresent(impMultiLangData -> {
                        impMultiLangData.forEach((code, val) -> {
                            // A language counts as changed when its text differs from the stored
                            // text for that code. For example, raw "B" against stored "A" is a
                            // change, and raw "A" against "A" is not.
                            if((HRStringUtils.equalsIgnoreCase(val, "null") && HRStringUtils.isNotEmpty(oldLocaleString.get(code)))
                                    || !HRStringUtils.equals(val, oldLocaleString.get(code))) {
                                hashChanged.set(true);
                            }
                        });
                    });
                } else {
                    // 其他类型，比如string
                    String curPropValue = opEntity.getString(prop);
                    String oldPropValue = oldOrgInfo.getString(prop);
                    if (!HRStringUtils.equals(curPropValue, oldPropValue)) {
                        hashChanged.set(true);
                        return;
                    }
                }
            }
        });
        // If nothing changed, or only the org key and change description were imported, the row
        // gets the "no change" error.
        if(!hashChanged.get()) {
            errorList.add(new CalibratorBean("ImportCommonValidator_22",
                    ResManager.loadKDString("行政组织信息未发生任何变化", "ImportCommonValidator_22", "odc-homs-formplugin"),
                    new Object[]{}));
        }
    }

    /**
     * 判断多语字段是否发生变化
     * @param oldLocaleString 原多语值
     * @param multiLangData   导入的多语值
     * @return 是否发生变化
     */
    private boolean isMultiLangeFieldPropChanged(ILocaleString oldLocaleString, Map<String, String> multiLangData) {
        // Applies the same per-language rule as the inline multilingual branch of
        // whetherPropChangedCheck. A null map gives false.
        AtomicBoolean hashChanged = new AtomicBoolean(false);
        if (multiLangData != null) {
            multiLangData.forEach((code, val) -> {
                if((HRStringUtils.equalsIgnoreCase(val, "null") && HRStringUtils.isNotEmpty(oldLocaleString.get(code))) || !HRStringUtils.equals(val, oldLocaleString.get(code))) {
                    hashChanged.set(true);
                }
            });
        }
        return hashChanged.get();
    }


    /**
     * Scans the property names of the type with a case-sensitive exact match.
     */
    private boolean hasProp(DynamicObjectType dynamicObjectType, String prop) {
        return dynamicObjectType.getProperties().stream().map(IMetadata::getName)
                .anyMatch(p -> p.equals(prop));
    }

    /**
     * 做上级行政组织相关的校验
     *
     * @param importValidationModel 导入体检器模型
     * @param changeTypeId          组织变动类型ID
     * @return 校验结果
     */
    public List<CalibratorBean> doParentOrgCheck(ImportValidationModel importValidationModel, Long changeTypeId) {
        // The parent comes from the resolved entity, while its raw number and name come from
        // importValidationOrgBO. A parent that did not resolve is then looked for among orgs added
        // in this batch.
        DynamicObject parentOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("parentorg");
        String parentOrgName = ImportValidationModel.importValidationOrgBO.get().getParentOrgName();
        String parentOrgNumber = ImportValidationModel.importValidationOrgBO.get().getParentOrgNumber();
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        if (parentOrg != null) {
            long parentOrgId = parentOrg.getLong("id");

            // Orgs in applying bills under the CHANGE_TYPE_DISABLE key are being disabled, so a
            // parent among them is rejected.
            Set<Long> orgIdSet = importValidationModel.applyingChgTypeOrgMap.get(ImportConstants.CHANGE_TYPE_DISABLE);
            if (orgIdSet != null && orgIdSet.contains(parentOrgId)) {
                errorList.add(new CalibratorBean("ImportCommonValidator_25",
                        ResManager.loadKDString("上级行政组织存在在途单停用业务，请修改", "ImportCommonValidator_25", "odc-homs-formplugin"),
                        new Object[]{}));
            }


            // 上级行政组织在本单已停用，则不可做调整
            if (importValidationModel.stopUseOrgInCurExcel.contains(parentOrgId)) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_0",
                        ResManager.loadKDString("上级行政组织在本单已停用，请修改", "ParentChgImportValidator_0", "odc-homs-formplugin"),
                        new Object[]{}));
            }
            // The parent needs both org permission and HR permission through its business unit.
            // Each failed check adds its own entry with the same key and the argument
            // "number/name".
            if (!validatePerm(importValidationModel, parentOrgId)) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_3",
                        ResManager.loadKDString("上级行政组织“%s”不在用户权限范围内，请修改", "ParentChgImportValidator_3", "odc-homs-formplugin"),
                        new Object[]{parentOrgNumber + "/" + parentOrg.getString("name")}));
            }

            if (!validateHrPerm(importValidationModel, parentOrgId)) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_3",
                        ResManager.loadKDString("上级行政组织“%s”不在用户权限范围内，请修改", "ParentChgImportValidator_3", "odc-homs-formplugin"),
                        new Object[]{parentOrgNumber + "/" + parentOrg.getString("name")}));
            }

            // parentBoIdToDyn holds the parent records whose flags are tested below. A parent
            // missing from it skips the virtual and pending-disable flag checks.
            DynamicObject parentOrgDyn = importValidationModel.parentBoIdToDyn.get(parentOrgId);

            // The virtual flag is read as a string and compared with "true".
            if(parentOrgDyn != null && HRStringUtils.equals("true", parentOrgDyn.getString("isvirtualorg"))) {
                errorList.add(new CalibratorBean("ImportCommonValidator_29",
                        ResManager.loadKDString("上级行政组织不允许为虚拟组织，请修改", "ImportCommonValidator_29", "odc-homs-formplugin"),
                        new Object[]{}));
            }

            // Rows that are not parent changes are placing a new org under this parent, so the
            // messages speak of adding under it. Parent-change rows take the branch below with the
            // same tests and "move under" wording.
            if(!ImportConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) {
                if (parentOrgDyn != null) {
                    // 当前单据无法调到待停用组织下，包括上级行政组织本身也是待停用的
                    if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && parentOrgDyn.getBoolean("tobedisableflag")) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_4",
                                ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能在该组织下新增组织", "ParentChgImportValidator_4", "odc-homs-formplugin"),
                                new Object[]{parentOrgDyn.getString("name")}));
                    }
                    if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && importValidationModel.inCurCellTobeDiSabledOrg.contains(parentOrg.getLong("id"))) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_9",
                                ResManager.loadKDString("上级行政组织“%s”在本单中已设置为待停用组织，不能在该组织下新增组织", "ParentChgImportValidator_9", "odc-homs-formplugin"),
                                new Object[]{parentOrgDyn.getString("name")}));
                    }
                }

                // 当前单据无法调到待停用组织下
                if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && importValidationModel.inWayOrgBoIdMap.containsKey(parentOrgId) && parentOrgDyn != null) {
                    OrgInfoVO orgInfoVO = importValidationModel.inWayOrgBoIdMap.get(parentOrgId);
                    if (orgInfoVO != null && orgInfoVO.getDy() != null && !HRStringUtils.isEmpty(orgInfoVO.getBillNo()) && orgInfoVO.getDy().getBoolean("tobedisableflag")) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_6",
                                ResManager.loadKDString("上级行政组织“%1$s”在在途单据（编号：%2$s）中已设置为待停用组织，不能在该组织下新增组织", "ParentChgImportValidator_6", "odc-homs-formplugin"),
                                new Object[]{parentOrgDyn.getString("name"), importValidationModel.inWayOrgBoIdMap.get(parentOrgId).getBillNo()}));
                    }
                }
            }


            // 当前单据无法调到已提交单据待停用组织下
            if(ImportConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) {
                if (parentOrgDyn != null) {
                    // 当前单据无法调到待停用组织下，包括上级行政组织本身也是待停用的
                    if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && parentOrgDyn.getBoolean("tobedisableflag")) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_5",
                                ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能调整到该组织下", "ParentChgImportValidator_5", "odc-homs-formplugin"),
                                new Object[]{parentOrgDyn.getString("name")}));
                    }
                    if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && importValidationModel.inCurCellTobeDiSabledOrg.contains(parentOrg.getLong("id"))) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_8",
                                ResManager.loadKDString("上级行政组织“%s”在本单中已设置为待停用组织，不能调整到该组织下", "ParentChgImportValidator_8", "odc-homs-formplugin"),
                                new Object[]{parentOrgDyn.getString("name")}));
                    }
                }


                if(parentOrgDyn != null) {
                    // 当前单据无法调到待停用组织下
                    if(!SystemParamHelper.getAllowTobeDisableChg(importValidationModel.getOrg()) && importValidationModel.inWayOrgBoIdMap.containsKey(parentOrgId)) {
                        OrgInfoVO orgInfoVO = importValidationModel.inWayOrgBoIdMap.get(parentOrgId);
                        if (orgInfoVO != null && orgInfoVO.getDy() != null && orgInfoVO.getDy().getBoolean("tobedisableflag")) {
                            errorList.add(new CalibratorBean("ParentChgImportValidator_7",
                                    ResManager.loadKDString("上级行政组织“%1$s”在在途单据（编号：%2$s）中已设置为待停用组织，不能调整到该组织下", "ParentChgImportValidator_7", "odc-homs-formplugin"),
                                    new Object[]{parentOrgDyn.getString("name"), importValidationModel.inWayOrgBoIdMap.get(parentOrgId).getBillNo()}));
                        }
                    }
                }

                // Also rejects a parent change that keeps the same parent. The org must be in
                // curBatchChgOrgInfoInDB, whose stored parentorg.id is compared with the new
                // parent id.
                DynamicObject curOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
                if(curOrg != null) {
                    long oldParentOrgId = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id")).getLong("parentorg.id");
                    // 上级行政组织未发生任何变化
                    if(parentOrgId == oldParentOrgId) {
                        errorList.add(new CalibratorBean("ParentChgImportValidator_2",
                                ResManager.loadKDString("调整后上级行政组织未变化", "ParentChgImportValidator_2", "odc-homs-formplugin"),
                                new Object[]{}));
                    }
                }

            }
        } else if (HRStringUtils.isNotEmpty(parentOrgNumber) && !HRStringUtils.equalsIgnoreCase("null", parentOrgNumber)) { // 在本表中新增的组织
            Pair<String, String> pair = null;
            // Pairs of number and name for orgs added in this batch are matched by number. The
            // first match is used.
            for (Pair<String, String> numberNamePair : importValidationModel.newAddOrgNumberNamePairMap.keySet()) {
                if (HRStringUtils.equals(parentOrgNumber, numberNamePair.getKey())) {
                    pair = numberNamePair;
                    break;
                }
            }
            // 上级行政组织已停用或不存在，不可做调整
            if (pair == null) {
                errorList.add(new CalibratorBean("ParentChgImportValidator_1",
                        ResManager.loadKDString("上级行政组织已停用或不存在，请修改", "ParentChgImportValidator_1", "odc-homs-formplugin"),
                        new Object[]{}));
                return errorList;
            }
            // The name is only checked when given. For example, number N1 added as "Sales" with
            // name "Sale" gives a mismatch error.
            if (!HRStringUtils.isEmpty(parentOrgName) && !HRStringUtils.equals(pair.getValue(), parentOrgName)) {
                errorList.add(new CalibratorBean("ImportCommonValidator_24",
                        ResManager.loadKDString("上级行政组织的编码和名称不匹配", "ImportCommonValidator_24", "odc-homs-formplugin"),
                        new Object[]{}));
            }
            return errorList;
        }
        return errorList;
    }

    /**
     * 检查行政组织基础资料字段，是否在体系管理组织中
     * @param importValidationModel 导入体检器模型
     * @return 校验结果
     */
    public List<CalibratorBean> baseDataWithBuCheck(ImportValidationModel importValidationModel) {
        // Reports each base-data field whose chosen record is not among the records allowed for
        // the current managing org.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        MultiSheetRowData multiSheetRowData = ImportValidationModel.rowData.get();
        DynamicObject opEntity = multiSheetRowData.getOpEntity();

        // type2EntityType maps a field name on the row to a base-data entity name, and only fields
        // that the row's type contains are checked.
        MultiSheetImportHelper.type2EntityType.forEach((key, value) -> {
            if (opEntity.containsProperty(key)) {
                // An id of 0 means the field is empty and is skipped. Otherwise the model's set
                // for that entity must exist and hold the id.
                long id = opEntity.getLong(key + ".id");
                if (id != 0 && !((Set<?>) importValidationModel.getEntity2BaseData().get(value)).contains(id)) {
                    // The field's label is loaded from the description and resource maps of
                    // OrgBatchBaseDataWithBuCheckServiceImpl under the same field key, so each
                    // checked field needs entries there.
                    String type = ResManager.loadKDString(OrgBatchBaseDataWithBuCheckServiceImpl.descriptionMap.get(key),
                            OrgBatchBaseDataWithBuCheckServiceImpl.resourceMap.get(key),
                            "odc-homs-business");
                    errorList.add(new CalibratorBean("ImportCommonValidator_26",
                            ResManager.loadKDString("“%1$s”导入失败，可能的原因：1、编码不准确；2、不符合基础资料查询条件；3、该基础资料在使用组织“%2$s”或其下级组织中不存在或没有使用权限。",
                                    "ImportCommonValidator_26", "odc-homs-formplugin"),
                            new Object[]{type, importValidationModel.getOrgName()}));
                }
            }
        });
        return errorList;
    }

    /**
     * 行政组织合并校验
     */
    public List<CalibratorBean> doMergeOrgCheck(ImportValidationModel importValidationModel) {
        // Checks that the merge target exists, either live or added in this batch, and is not
        // stopped in the workbook. It then checks the raw source numbers and names against the
        // resolved sources and added orgs.
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        DynamicObject afterMergeOrg = opEntity.getDynamicObject("aftermerge_org");
        DynamicObjectCollection beforeMergeOrgs = opEntity.getDynamicObjectCollection("beforemerge_org");
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        // Field labels for messages come from the merge entity's metadata, not from the row's own
        // type.
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("homs_batchorgmerge").getProperties();
        // An unresolved target may be an org added in this batch, so its raw number and name are
        // checked against those additions.
        if(afterMergeOrg == null) {
            String propDisplayName = ((IDataEntityProperty) properties.get("aftermerge_org")).getDisplayName().getLocaleValue();
            String afterMergeName = ImportValidationModel.importValidationOrgBO.get().getAfterMergeName();
            String afterMergeNumber = ImportValidationModel.importValidationOrgBO.get().getAfterMergeNumber();
            checkOrgBillSatus(errorList, afterMergeNumber, afterMergeName, importValidationModel, propDisplayName);
        } else if (importValidationModel.stopUseOrgInCurExcel.contains(afterMergeOrg.getLong("id"))) {
            errorList.add(new CalibratorBean("MergeImportValidator_1",
                    ResManager.loadKDString("“%1$s”/“%2$s”已存在停用组织中，不允许合并组织", "MergeImportValidator_1", "odc-homs-formplugin"),
                    new Object[]{afterMergeOrg.getString("number"), afterMergeOrg.getString("name")}));
        }

        String beforeMergeName = ImportValidationModel.importValidationOrgBO.get().getBeforeMergeName();
        String beforeMergeNumber = ImportValidationModel.importValidationOrgBO.get().getBeforeMergeNumber();
        String propDisplayName = ((IDataEntityProperty) properties.get("beforemerge_org")).getDisplayName().getLocaleValue();
        // The raw source number and name strings are comma-separated lists, checked entry by entry
        // against the resolved sources and the batch additions.
        mulOrgStatusCheck(errorList, beforeMergeOrgs, beforeMergeNumber, beforeMergeName, importValidationModel, propDisplayName);
        return errorList;
    }

    /**
     * 行政组织拆分校验
     */
    public List<CalibratorBean> doSplitOrgCheck(ImportValidationModel importValidationModel) {
        // Mirrors doMergeOrgCheck for splits: an unresolved source is looked for among batch
        // additions, and the resulting orgs are checked by number and name and for being stopped
        // in the workbook.
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        DynamicObject beforeSplitOrg = opEntity.getDynamicObject("beforesplit_org");
        DynamicObjectCollection afterSplitOrgs = opEntity.getDynamicObjectCollection("aftersplit_org");
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("homs_batchorgsplit").getProperties();
        if(beforeSplitOrg == null) {
            String propDisplayName = ((IDataEntityProperty) properties.get("beforesplit_org")).getDisplayName().getLocaleValue();
            // These locals hold the raw name and number of the org being split, despite their
            // after-split names.
            String afterSplitName = ImportValidationModel.importValidationOrgBO.get().getBeforeSplitName();
            String afterSplitNumber = ImportValidationModel.importValidationOrgBO.get().getBeforeSplitNumber();
            checkOrgBillSatus(errorList, afterSplitNumber, afterSplitName, importValidationModel, propDisplayName);
        }

        String afterSplitName = ImportValidationModel.importValidationOrgBO.get().getAfterSplitName();
        String afterSplitNumber = ImportValidationModel.importValidationOrgBO.get().getAfterSplitNumber();
        String propDisplayName = ((IDataEntityProperty) properties.get("aftersplit_org")).getDisplayName().getLocaleValue();

        // The raw lists of resulting orgs are checked first, and then each resolved resulting org
        // is tested against orgs stopped in this workbook.
        mulOrgStatusCheck(errorList, afterSplitOrgs, afterSplitNumber, afterSplitName, importValidationModel, propDisplayName);
        for (DynamicObject afterSplitOrg : afterSplitOrgs) {
            if (importValidationModel.stopUseOrgInCurExcel.contains(afterSplitOrg.getLong("id"))) {
                errorList.add(new CalibratorBean("SplitImportValidator_1",
                        ResManager.loadKDString("“%1$s”/“%2$s”已存在停用组织中，不允许拆分组织", "SplitImportValidator_1", "odc-homs-formplugin"),
                        new Object[]{afterSplitOrg.getString("number"), afterSplitOrg.getString("name")}));
            }
        }
        return errorList;
    }

    /**
     * Checks an unresolved single org reference against the orgs added in this batch. A blank
     * number or one written as "null" adds nothing.
     */
    private void checkOrgBillSatus(List<CalibratorBean> errorList, String number, String name,
                                   ImportValidationModel importValidationModel, String propDisplayName) {
        if (!HRStringUtils.isNotEmpty(number) || HRStringUtils.equalsIgnoreCase("null", number)) {
            return;
        }
        // 在本批次新增的组织中查找该编码
        Pair<String, String> pair = null;
        // The first added pair whose number equals the raw number is used.
        for (Pair<String, String> numberNamePair : importValidationModel.newAddOrgNumberNamePairMap.keySet()) {
            if (HRStringUtils.equals(number, numberNamePair.getKey())) {
                pair = numberNamePair;
                break;
            }
        }
        // If no added org has the number, it is reported as stopped or missing, with the field
        // label as the argument.
        if (pair == null) {
            // 该编码的行政组织已停用或不存在
            errorList.add(new CalibratorBean("MultiEntityQueryBaseData_2",
                    ResManager.loadKDString("%s已停用或不存在，请修改",
                            "MultiEntityQueryBaseData_2", "odc-homs-formplugin"),
                    new Object[]{propDisplayName}));
            return;
        }
        // A given name must equal the added org's name. For example, number N2 added as "Ops" with
        // name "Op" gives one mismatch error, and an empty name passes.
        if (!HRStringUtils.isEmpty(name) && !HRStringUtils.equals(pair.getValue(), name)) {
            errorList.add(new CalibratorBean("MultiEntityQueryBaseData_1",
                    ResManager.loadKDString("%s的编码和名称不匹配",
                            "MultiEntityQueryBaseData_1", "odc-homs-formplugin"),
                    new Object[]{propDisplayName}));
        }
    }

    private static void mulOrgStatusCheck(List<CalibratorBean> errorList, DynamicObjectCollection orgDys, String numberStr, String nameStr,
                                          ImportValidationModel importValidationModel, String propDisplayName) {
        // Maps number to name for the resolved orgs. Two resolved orgs with the same number make
        // toMap throw IllegalStateException, and this map is built before the blank-number check.
        Map<String, String> orgNameNumberMap = orgDys.stream().collect(
                Collectors.toMap(dy -> dy.getString("number"),
                        dy -> dy.getString("name")));

        // With no raw numbers there is nothing to compare, so no error is added.
        if(HRStringUtils.isEmpty(numberStr)) {
            return;
        }

        // Both strings are split on commas with no trimming, so "N1, N2" yields " N2", which
        // matches no number.
        String[] nameArr = StringUtils.isEmpty(nameStr) ? new String[0] : nameStr.split(",");
        String[] numberArr = numberStr.split(",");

        // 本批次单据新增的名称和编码
        Map<String, String> addOrgMap = new HashMap<>(importValidationModel.newAddOrgNumberNamePairMap.size());
        for (Pair<String, String> numberNamePair : importValidationModel.newAddOrgNumberNamePairMap.keySet()) {
            addOrgMap.put(numberNamePair.getKey(), numberNamePair.getValue());
        }

        // 校验编码和名称匹配
        if (nameArr.length != 0) {
            // When names are given, their count must equal the count of numbers. For example,
            // numbers "N1,N2" with names "X" add one mismatch error and skip the pairwise
            // comparison.
            if (nameArr.length != numberArr.length) {
                errorList.add(new CalibratorBean("MultiEntityQueryBaseData_1",
                        ResManager.loadKDString("%s的编码和名称不匹配",
                                "MultiEntityQueryBaseData_1", "odc-homs-formplugin"),
                        new Object[]{propDisplayName}));
            } else {
                for (int i = 0; i < numberArr.length; i++) {
                    String name = nameArr[i];
                    String number = numberArr[i];
                    // Pairs are compared by position. A number known as resolved or as newly added
                    // must carry the same name in each map that holds it, and a number in neither
                    // is left to the loop below.
                    if ((orgNameNumberMap.containsKey(number) && !HRStringUtils.equals(name, orgNameNumberMap.get(number))) ||
                            (addOrgMap.containsKey(number) && !HRStringUtils.equals(name, addOrgMap.get(number)))) {
                        errorList.add(new CalibratorBean("MultiEntityQueryBaseData_1",
                                ResManager.loadKDString("%s的编码和名称不匹配",
                                        "MultiEntityQueryBaseData_1", "odc-homs-formplugin"),
                                new Object[]{propDisplayName}));
                    }
                }
            }
        }


        // 判断填写的编码是否在使用或者包含在类型为新增的编码中
        for (int i = 0; i < numberArr.length; i++) {
            String orgNumber = numberArr[i];
            // 加入类型为新增的行政组织
            if (orgNameNumberMap.containsKey(orgNumber) || addOrgMap.containsKey(orgNumber)) {
                continue;
            }
            errorList.add(new CalibratorBean("MultiEntityQueryBaseData_2",
                    ResManager.loadKDString("%s已停用或不存在，请修改",
                            "MultiEntityQueryBaseData_2", "odc-homs-formplugin"),
                    new Object[]{orgNumber}));
        }
    }
}
