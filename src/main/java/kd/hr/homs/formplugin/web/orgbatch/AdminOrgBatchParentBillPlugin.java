/*
 * Card plugin for the parent-adjustment entries of the batch bill. It gives the shared base plugin
 * the prefix parent and supplies a static helper that chooses the change type from a property
 * change.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;

/**
 * 行政组织批量调整单：调整上级的卡片
 */
public class AdminOrgBatchParentBillPlugin extends AdminOrgBatchBasePlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Assigned after super.initialize has run, so the base plugin sees parent as its prefix
        // from here on.
        prefix = "parent";
    }

    /**
     * 上级改变后的变动类型：与组织原上级不同为调整上级，相同为信息调整；新设的组织不变
     */
    public static void chartChangeType(IDataModel model, PropertyChangedArgs e) {
        DynamicObject dataEntity = model.getDataEntity();
        if (dataEntity.getLong("changetype.id") == ChangeTypeEnum.ADD.getId()) {
            return;
        }
        // Only the first change in the set is read. A cleared parent gives id 0, which counts as
        // changed unless the org's current parent id is also 0. Example: new boid 100 against
        // parentorg 100 gives INFO, and 200 against 100 gives PARENT.
        DynamicObject newParent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        long newParentId = newParent == null ? 0L : newParent.getLong("boid");
        boolean parentChanged = newParentId != dataEntity.getLong("adminorg.parentorg.id");
        model.setValue("changetype", parentChanged ? ChangeTypeEnum.PARENT.getId() : ChangeTypeEnum.INFO.getId());
    }
}
