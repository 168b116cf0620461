/*
 * Checks one imported Excel row that asks to disable an administrative organization. It collects
 * every failure as a CalibratorBean instead of stopping at the first one. validate runs the shared
 * checks from ImportCommonValidator first. It then runs its own checks on the row's "adminorg"
 * value, read from the thread-bound ImportValidationModel.rowData, and ends with the disable-scene
 * extension validators. The private helpers read batch-wide lazy caches on the model, keyed by
 * stopUseOrgInCurExcel, so that set must be complete before the first row is validated.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * Row validator for the disable change type; it keeps no per-row state, because the current row
 * always comes from the model's ThreadLocal.
 */
public class DisableChgImportValidator implements IValidator<ImportValidationModel> {
    private ImportCommonValidator importCommonValidator;
    private List<BatchExtendValidator> batchExtendValidators;

    /**
     * Both references are stored as given; batchExtendValidators must not be null, because
     * executeExtendValidator iterates it without a check.
     */
    public DisableChgImportValidator(ImportCommonValidator importCommonValidator, List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    /**
     * 组织停用的变更校验
     * 1、基础资料校验
     * 2、单行属性校验  变更说明字段长度
     * 3、单行属性校验  行政组织不允许为空
     * 4、组织及变更信息校验
     * 5、多行属性校验  判停用的是否存在启用中的下级组织
     * 6、多行属性校验  判停用的是否存在在职人员
     * 7、申请中的单据中是否存在所选组织的下级组织
     * 8、判停用的是否存在启用中的岗位
     * 9、扩展校验
     */
    @Override
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... objects) {
        // Messages are appended in the order the checks run, and every check runs even when an
        // earlier one has already failed.
        List<CalibratorBean> allList = new ArrayList<>(20);
        allList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
        //变更说明字段长度校验
        allList.addAll(importCommonValidator.validateFiledTextLength(Lists.newArrayList("changedescription")));
        //行政组织不允许为空
        allList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(), Collections.singletonList("adminorg")));
        //组织校验
        allList.addAll(importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_DISABLE));
        // Uses the same disable change-type constant as validateOrg, so both shared checks judge
        // the row as a disable.
        allList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_DISABLE));
        //判停用的是否存在生效中的子组织
        //1.先查出本excel包含的所有启用的下级组织
        //2.包含的数量是否与其下属组织数量一致
        //另外直接组织的下级组织不论是否在本次excel停用，都不应该存在未停用的
        if(validateEnabledChildren(importValidationModel)){
            // The bean id and the resource key are the same string, and the message takes no
            // arguments.
            allList.add(new CalibratorBean("DisableChgImportValidator_0", ResManager.loadKDString("停用失败，存在启用中的下级组织", "DisableChgImportValidator_0", "odc-homs-formplugin"), new Object[0]));
        }
        //判停用的是否存在在职人员
        List<String> personList = getOrgIdPersonList(importValidationModel);
        if (!CollectionUtils.isEmpty(personList)) {
            // The number of entries in the person list is the count shown in the message.
            allList.add(new CalibratorBean("DisableChgImportValidator_1", ResManager.loadKDString("存在在职人员人数：%s，不允许停用", "DisableChgImportValidator_1", "odc-homs-formplugin"), new Object[]{personList.size()}));
        }
        //申请中的单据存在所选组织的下级组织时，不允许停用
        String billNo = getApplyingSubBillNo(importValidationModel);
        if (HRStringUtils.isNotEmpty(billNo)) {
            allList.add(new CalibratorBean("DisableChgImportValidator_2", ResManager.loadKDString("单据“%s”存在启用的下级组织，不允许停用", "DisableChgImportValidator_2", "odc-homs-formplugin"), new Object[]{billNo}));
        }
        //判停用的是否存在启用中的岗位个数
        int enablePositionNumber = getOrgIdPositionNumber(importValidationModel);
        // A nonzero enabled-position count fails only when the system parameter for the model's
        // business org disallows enabled positions; a count of 0 never fails.
        if(!SystemParamHelper.getAllowEnabledPosition(importValidationModel.getOrg()) && enablePositionNumber >0){
            allList.add(new CalibratorBean("DisableChgImportValidator_3", ResManager.loadKDString("停用失败，存在启用中的岗位", "DisableChgImportValidator_3", "odc-homs-formplugin"), new Object[0]));
        }
        //扩展校验
        executeExtendValidator(importValidationModel, batchExtendValidators, allList, BatchExtendValidator.DISABLE_SCENE);
        return allList;
    }

    /**
     * 申请中的单据里，所选组织存在非停用、非信息变更的下级组织时，返回这些单据的编码（以“、”分隔），否则返回null
     */
    private String getApplyingSubBillNo(ImportValidationModel importValidationModel) {
        String billNo = null;
        DynamicObject dy = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if (dy == null) {
            return billNo;
        }
        //申请中的单据
        Collection<OrgInfoVO> dObjectList = importValidationModel.getApplyingChgOrgMap().values();
        // Applying records are matched when their "parentorg.boid" equals this organization's
        // "id".
        long orgId = dy.getLong("id");
        StringBuilder sb = new StringBuilder();
        DynamicObject subDy = null;
        String subBillNo = null;
        for (OrgInfoVO dObject : dObjectList) {
            subDy = dObject.getDy();
            Long changeTypeId = subDy.getLong("changetype.id");
            //停用和信息变更的子组织不影响停用
            if (ImportConstants.CHANGE_TYPE_DISABLE.equals(changeTypeId) || ImportConstants.CHANGE_TYPE_INFO.equals(changeTypeId)) {
                continue;
            }
            // A primitive long comparison, so boxing cannot make equal ids compare as different.
            if (subDy.getLong("parentorg.boid") == orgId) {
                subBillNo = dObject.getBillNo();
                // Skips a bill number already present in the text, so a bill with several matching
                // child organizations is listed once.
                if (sb.indexOf(subBillNo) == -1) {
                    sb.append(subBillNo).append('、');
                }
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator; for example, "B1、B2、" becomes "B1、B2".
            billNo = sb.substring(0, sb.length() - 1);
        }
        return billNo;
    }

    /**
     * Returns an empty list when the row has no organization or the person map is empty; otherwise
     * returns the map's entry for this organization id.
     */
    private List<String> getOrgIdPersonList(ImportValidationModel importValidationModel) {
        List<String> personList = Lists.newArrayList();
        DynamicObject orgDy = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if (orgDy == null) {
            return personList;
        }
        Long orgId = orgDy.getLong("id");
        // The first call in a batch fixes the cached map from the whole Excel's disable set; later
        // rows only look up their own id in it.
        Map<Long, List<String>> personMap = importValidationModel.getOrgIdPersonMap(importValidationModel.stopUseOrgInCurExcel, importValidationModel.getOrg());
        personList = CollectionUtils.isEmpty(personMap) ? personList : personMap.get(orgId);
        return personList;
    }
    /**
     * Returns 0 when the row has no organization, the map is empty or has no entry for the id;
     * otherwise narrows the Long count to int.
     */
    private int getOrgIdPositionNumber(ImportValidationModel importValidationModel){
        int positionNumber = 0;
        DynamicObject orgDy = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if (orgDy == null) {
            return 0;
        }
        Long orgId = orgDy.getLong("id");
        Map<Long, Long> positionMap = importValidationModel.getOrgIdPositionMap(importValidationModel.stopUseOrgInCurExcel);
        positionNumber = CollectionUtils.isEmpty(positionMap) || positionMap.get(orgId) == null  ? positionNumber : positionMap.get(orgId).intValue();
        return positionNumber;
    }

    /**
     * Returns true when the disable must fail. It fails if some enabled sub-organization is not
     * also being disabled in this Excel, or if this organization has children recorded in the
     * Excel's parent-child map.
     */
    private boolean validateEnabledChildren(ImportValidationModel importValidationModel){

        boolean flag = false;
        DynamicObject orgDyn = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
        if (orgDyn == null) {
            return flag;
        }
        Set<Long> excelSet = importValidationModel.stopUseOrgInCurExcel;
        long orgId = orgDyn.getLong("id");
        // getDisableAllSubOrgMap must return a non-null map here, because get is called on it
        // directly; the cache is built once from excelSet.
        Set<Long> enabledSet =  importValidationModel.getDisableAllSubOrgMap(excelSet).get(orgId);
        if(!CollectionUtils.isEmpty(enabledSet)){
            int i = 0;
            for(Long id : enabledSet){
                if(excelSet.contains(id)){
                    i++;
                }
            }
            // Example: enabledSet {11, 12, 13} with excelSet holding 11 and 12 gives i = 2, which
            // is not 3, so the row fails.
            if(enabledSet.size() != i){
                flag  = true;
                return flag;
            }
        }
        //直接下级处理
        Set<String> set = importValidationModel.getParentNumberAndChildrenNumberMapInExcel().get(orgDyn.getString("number"));
        if(!CollectionUtils.isEmpty(set)){
            flag  = true;
            return flag;
        }
        return flag;
    }
}
