/*
 * Runs the import of batch organization change data into the current bill. Before the import
 * operation it checks that the org is filled, that the stored bill status is A or G, and that an
 * effective date is set, then opens a modal import page with the bill id, date and org and with
 * MultiSheetImportProcessPlugin as the processing plugin. The template download operation opens a
 * modal template page instead. When the import page closes, the callback reads a success flag and
 * a success batch number from the app cache. On success it deletes rows of other batches from the
 * database, clears the page's entry grids and refreshes the view, and in every case it then clears
 * both cache keys.
 */
package kd.hr.homs.formplugin.web.impo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.enums.AuditStatusEnum;

/**
 * hr-homs-formplugin
 * 行政组织批量组织变更导入
 */
public class ImportStartPlugin extends HRCoreBaseBillEdit {
    private static final Log log = LogFactory.getLog(ImportStartPlugin.class);
    /**
     * Tags the import page's close callback so closedCallBack can tell that page's return apart
     * from other forms closing.
     */
    private static final String IMPORT_ACTION_ID = "import";
    /**
     * Passed as oppluginPath so the import page processes the uploaded workbook with this class.
     */
    private static final String EXCEL_PROCESS_PLUGIN = "kd.hr.homs.formplugin.web.impo.MultiSheetImportProcessPlugin";

    /**
     * Maps each change type to the entry grid that holds its rows; only the values are used, to
     * empty all four grids after a successful import.
     */
    private static Map<Long, String> chgSceneAndEntryEntityMap = Maps.newHashMapWithExpectedSize(4);
    static{
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_ADD_NEW, "entryentity_add");
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_PARENT, "entryentity_parent");
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_INFO, "entryentity_info");
        chgSceneAndEntryEntityMap.put(ImportConstants.CHANGE_TYPE_DISABLE, "entryentity_disable");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only these two operation keys are handled; any other operation passes through unchanged.
        if (HRStringUtils.equals("donothing_import", operate.getOperateKey())) {
            // 点击导入按钮时，需要校验如果不满足导入条件，返回并封装校验结果。
            // 1、填写组织管理组织、填写组织调整信息
            if (this.getModel().getValue("org") == null){
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u3002",
                        "MainDutyUnitTip",
                        "odc-homs-business"));
                args.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity(Boolean.TRUE);
            long billId = dataEntity.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
            // When no stored row matches the bill id, the status check is skipped.
            DynamicObject[] dynamicObjects = serviceHelper.query("billstatus", new QFilter[]{new QFilter("id", "=", billId)});
            // Only bill statuses A and G allow an import; any other status cancels with a tip that
            // names the status. This branch does not return, so the date check below still runs
            // and can add a second tip.
            if (dynamicObjects.length > 0 && !Sets.newHashSet("A", "G").contains(dynamicObjects[0].getString("billstatus"))) {
                String auditStatus = dynamicObjects[0].getString("billstatus");
                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s\u7684\u5355\u636e\u4e0d\u80fd\u5bfc\u5165\u3002",
                        "ImportStartPlugin_0", "odc-homs-formplugin"), AuditStatusEnum.getName(auditStatus)));
                args.setCancel(Boolean.TRUE);
            }
            Date effdt = dataEntity.getDate("effdt");
            if (effdt == null){
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u7ec4\u7ec7\u8c03\u6574\u751f\u6548\u65e5\u671f\u3002",
                        "ImportStartPlugin_1",
                        "odc-homs-formplugin"));
                args.setCancel(Boolean.TRUE);
            }

            // The import page opens only when neither the status check nor the date check
            // cancelled the operation.
            if (!args.isCancel()) {
                this.openImportPage();
            }
        } else if (HRStringUtils.equals("donothing_tempdownload", operate.getOperateKey())) {
            this.openDownloadTemplatePage();
        }
    }

    private void openDownloadTemplatePage(){
        // 显示下载模板动态表单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_dlmultientitytmpl");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The same bill form id is passed to the import page, so the downloaded template and the
        // import refer to one entity.
        showParameter.setCustomParam("BillFormId", "homs_batchorgentityadd");
        showParameter.setCustomParam("TemplateType", "IMPT");
        this.getView().showForm(showParameter);
    }

    private void openImportPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setParentFormId(this.getView().getEntityId());
        // 显示导入中间页
        formShowParameter.setFormId("hrcs_multientityimptstart");

        // The current form's config supplies the entity type id and the caption that are passed on
        // as entityid and ListName.
        FormConfig config = FormMetadataCache.getFormConfig(this.getView().getEntityId());
        String entityId = config.getEntityTypeId();
        String listName = config.getCaption().toString();
        FormShowParameter formParameter = this.getView().getFormShowParameter();

        formShowParameter.setCustomParam("oppluginPath", EXCEL_PROCESS_PLUGIN);
        formShowParameter.setCustomParam("ServiceAppId", formParameter.getServiceAppId());
        formShowParameter.setCustomParam("CheckRightAppId", formParameter.getCheckRightAppId());

        // 主单据的真实数据
        DynamicObject dataEntity = getModel().getDataEntity(Boolean.TRUE);
        // 主单据的单据ID
        long billId = dataEntity.getLong("id");
        // 生效日期
        Date effdt = dataEntity.getDate("effdt");

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("billid", billId);
        customParams.put("effDate", effdt);
        // The org id is passed as a string, e.g. id 1001 becomes "1001"; org cannot be null here
        // because beforeDoOperation cancels without it.
        customParams.put("org", dataEntity.getDynamicObject("org").getLong("id") + "");
        customParams.put("org.name", dataEntity.getString("org.name"));
        formShowParameter.setCustomParam("customParams", customParams);

        formShowParameter.setCustomParam("BillFormId", "homs_batchorgentityadd");
        formShowParameter.setCustomParam("ListName", listName);
        formShowParameter.setCustomParam("entityid", entityId);
        formShowParameter.setCustomParam("radiofield1", false);
        formShowParameter.setCustomParam("radiofield2", false);
        // This callback makes closedCallBack run the cleanup when the import page closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_ACTION_ID));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), IMPORT_ACTION_ID)) {
            DynamicObject dataEntity = getModel().getDataEntity(false);
            String appKey = getModel().getDataEntityType().getAppId();
            // 保存操作结束弹窗后，取后台缓存状态决定是否需要删除本次导入的数据
            IAppCache appCache = AppCache.get(appKey);
            // Only an explicit true runs the cleanup below; null or false skips it, and the code
            // then only clears the cache.
            Boolean importSucceed = appCache.get("homs_orgbatchchgbill_import_succeed", Boolean.class);
            if (importSucceed != null && importSucceed) {
                // Deletes rows of batches other than the successful one and empties the entry
                // grids, before updateView refreshes the page.
                deleteCurPageData(dataEntity, appCache);

                //导入成功，标志位，用于单据后续处理能感知
                getView().getPageCache().put("isFromImport", "true");
                getView().updateView();

                AdminOrgBatchChgHelper.activeHasDataEntryAfterDelete("add",this.getView());

                //从导入返回，当视图重载后，默认查看状态，应编辑状态
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
                    this.getView().setStatus(OperationStatus.EDIT);
                }
            }
            // Both keys are cleared whether or not the import succeeded, so a later import never
            // sees this run's flag or batch number.
            MultiSheetImportHelper.clearCache(Arrays.asList("homs_orgbatchchgbill_import_success_batchnos",
                    "homs_orgbatchchgbill_import_succeed"), appKey);

            // 在工作流任务中打开且允许编辑时，将单据恢复为编辑状态
            Object isEdit = getView().getFormShowParameter().getCustomParams().get("isEdit");
            // Applies only when the form was opened from the wftask app; a missing isEdit counts
            // as editable, while any value other than "1" keeps the current status.
            if (HRStringUtils.equals(getView().getFormShowParameter().getAppId(), "wftask")
                    && (isEdit == null || HRStringUtils.equals("1", (String)isEdit))){
                BillView billView = (BillView) this.getView();
                billView.setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    /**
     * Removes what a partly failed import left behind, first in the database and then in the page
     * model.
     */
    private void deleteCurPageData(DynamicObject dataEntity, IAppCache appCache) {
        // 导入时，数据库已经存在“新加行政组织明细表”明细数据，如果有导入失败的，需要删除组织及后端下拖的数据
        // 导入时，其他组织调整明细，均为单据明细，只需根据重置单据多选基础资料字段和删除明细行数据即可

        // 1. 删除后台数据
        // 1.1 取导入成功的批次号
        Long successBatchNo = appCache.get("homs_orgbatchchgbill_import_success_batchnos", Long.class);
        // Without a success batch number nothing is deleted, not even the entry grids in the page
        // model.
        if (successBatchNo == null) {
            return;
        }
        // 1.2 删除“导入批次 != batchNo并且单据ID=当前单据ID”的批量组织添加明细数据
        QFilter qFilter = new QFilter("importbatch", "!=", successBatchNo);
        qFilter.and("billid", "=", dataEntity.getLong("id"));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // 1.3 删除组织及后端下拖的数据
        deleteNewAddOrgFromDb(serviceHelper, qFilter);
        // 删除明细数据
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});

        // 2. 删除前端模型明细数据
        chgSceneAndEntryEntityMap.forEach((chgType, entryEntity)->this.getModel().deleteEntryData(entryEntity));
    }

    /**
     * 方法描述：删除导入失败新增行政组织及其后端下拖数据
     * @param entryServiceHelper 批量组织添加明细对象
     * @param filter 过滤条件
     */
    private void deleteNewAddOrgFromDb(HRBaseServiceHelper entryServiceHelper, QFilter filter) {
        // Only add-new rows created organizations, so only their adminorg ids are collected for
        // deletion.
        QFilter changeSceneFilter = new QFilter("changetype", "=", ImportConstants.CHANGE_TYPE_ADD_NEW);
        DynamicObject[] newAddFailedOrgs = entryServiceHelper.query("adminorg", new QFilter[]{filter, changeSceneFilter});
        List<Long> newAddFailedOrgIdList = Arrays.stream(newAddFailedOrgs)
                .map(dy->dy.getDynamicObject("adminorg").getLong("id"))
                .collect(Collectors.toList());
        // An empty list skips the delete call.
        if (!CollectionUtils.isEmpty(newAddFailedOrgIdList)) {
            OrgChgUtil.deleteOrgAndRelateInfo(newAddFailedOrgIdList);
        }
    }
}
