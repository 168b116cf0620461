/*
 * Checks the org type of one import row against the allowed-child table, in two directions. First,
 * the row's type must be allowed under its parent's type. Second, when an existing org is changed,
 * each current child's type must be allowed under the row's type. The model's orgTypeAndTypeStdMap
 * maps types to standards, and a check is skipped whenever a type cannot be mapped. Errors are
 * returned as CalibratorBean entries, with the allowed type names joined by 、.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 行政组织四层模型校验：集团、公司、区域、部门（行政组织类型标准 1010、1020、1030、1040）的上下级关系。
 * 集团与区域下可设任意类型；公司下可设公司、区域、部门；部门下可设区域、部门。
 */
public class Org4LayerModelValidator {

    /**
     * Maps a parent standard to the standards allowed directly beneath it; the parent check and
     * the child check both look their lists up here.
     */
    private static final Map<Long, List<Long>> ALLOWED_CHILD_STD = new HashMap<>();

    static {
        List<Long> all = Arrays.asList(1010L, 1020L, 1030L, 1040L);
        ALLOWED_CHILD_STD.put(1010L, all);
        ALLOWED_CHILD_STD.put(1020L, Arrays.asList(1020L, 1030L, 1040L));
        ALLOWED_CHILD_STD.put(1030L, all);
        ALLOWED_CHILD_STD.put(1040L, Arrays.asList(1030L, 1040L));
    }

    /**
     * 行的行政组织类型须为上级组织类型允许的下级类型；变动已有组织时，其现有的下级组织类型也须为该类型允许的。
     * 上级组织或其类型在本次导入中也有变动时，取表中的值；变动已有组织而未填类型时，取其现有类型。
     */
    public List<CalibratorBean> doValidation(ImportValidationModel importValidationModel) {
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        MultiSheetRowData rowData = ImportValidationModel.rowData.get();
        DynamicObject orgType = rowData.getOpEntity().getDynamicObject("adminorgtype");
        DynamicObject org = rowData.getOpEntity().getDynamicObject("adminorg");
        // Rows of the add sheet never count as changing an existing org, even when adminorg is
        // filled in, so their children are not checked.
        boolean changesOrg = org != null && !HRStringUtils.equals("homs_batchorgentityadd", rowData.getMainEntity());
        DynamicObject orgInDb = changesOrg ? importValidationModel.curBatchChgOrgInfoInDB.get(org.getLong("id")) : null;
        // A change row with a blank type is checked with the org's stored type; for example, a
        // rename-only row keeps its current type.
        if (orgType == null && orgInDb != null) {
            orgType = orgInDb.getDynamicObject("adminorgtype");
        }
        Long std = orgType == null ? null : importValidationModel.orgTypeAndTypeStdMap.get(orgType.getLong("id"));
        // Without a mapped type standard, the row is not checked at all, and this is not treated
        // as an error.
        if (std == null) {
            return errorList;
        }
        DynamicObject parentType = getParentOrgType(importValidationModel, rowData);
        Long parentStd = parentType == null ? null : importValidationModel.orgTypeAndTypeStdMap.get(parentType.getLong("id"));
        // For example, parent standard 1040 with row standard 1010 fails because 1010 is not in
        // [1030, 1040]. The message then lists the names of every enabled type under 1030 and
        // 1040.
        if (parentStd != null && !ALLOWED_CHILD_STD.get(parentStd).contains(std)) {
            // The names are gathered in table order; an allowed standard that has no enabled types
            // adds nothing to the list.
            String allowedNames = ALLOWED_CHILD_STD.get(parentStd).stream()
                    .flatMap(allowedStd -> importValidationModel.orgTypeStdIdAndTypeNameMap
                            .getOrDefault(allowedStd, Lists.newArrayList()).stream())
                    .collect(Collectors.joining("、"));
            errorList.add(new CalibratorBean("Org4LayerModelValidator_0",
                    ResManager.loadKDString("上级行政组织的类型为“%1$s”，行政组织类型只能为“%2$s”，请修改",
                            "Org4LayerModelValidator_0", "odc-homs-formplugin"),
                    parentType.getString("name"), allowedNames));
        }
        // A new org has no children yet, so only change rows go on to the child check.
        if (!changesOrg) {
            return errorList;
        }
        // Children come from the model's map of current children. The loop stops at the first
        // child that breaks the rule, so each row gets at most one child message.
        for (DynamicObject child : importValidationModel.curBatchOrgChildrenMap.getOrDefault(org.getLong("id"), Lists.newArrayList())) {
            DynamicObject childType = child.getDynamicObject("adminorgtype");
            Long childStd = childType == null ? null : importValidationModel.orgTypeAndTypeStdMap.get(childType.getLong("id"));
            if (childStd != null && !ALLOWED_CHILD_STD.get(std).contains(childStd)) {
                errorList.add(new CalibratorBean("Org4LayerModelValidator_1",
                        ResManager.loadKDString("下级行政组织“%1$s”的类型为“%2$s”，行政组织类型不能为“%3$s”，请修改",
                                "Org4LayerModelValidator_1", "odc-homs-formplugin"),
                        child.getString("name"), childType.getString("name"), orgType.getString("name")));
                break;
            }
        }
        return errorList;
    }

    /**
     * 上级组织的类型：上级组织在本次导入中（新增或变动）时取表中的类型，否则取其当前记录的类型。
     */
    private DynamicObject getParentOrgType(ImportValidationModel importValidationModel, MultiSheetRowData rowData) {
        String parentNumber = ImportValidationHelper.getParentOrgNumber(importValidationModel);
        // A parent that is itself a row of this import is found by number in curExcelOrgCache, so
        // the type given in that row takes precedence over the stored one.
        MultiSheetRowData parentRow = parentNumber == null ? null : importValidationModel.curExcelOrgCache.get(parentNumber);
        if (parentRow != null && parentRow.getOpEntity().getDynamicObject("adminorgtype") != null) {
            return parentRow.getOpEntity().getDynamicObject("adminorgtype");
        }
        DynamicObject parentOrg = rowData.getOpEntity().getDynamicObject("parentorg");
        // Otherwise the resolved parent's id is looked up in parentBoIdToDyn. A parent given only
        // as a number, with no resolved reference and no import row, yields null and skips the
        // parent check.
        DynamicObject parentInDb = parentOrg == null ? null : importValidationModel.parentBoIdToDyn.get(parentOrg.getLong("id"));
        return parentInDb == null ? null : parentInDb.getDynamicObject("adminorgtype");
    }
}
