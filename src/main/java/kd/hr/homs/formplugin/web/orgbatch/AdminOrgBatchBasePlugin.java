/*
 * Edits one row of a batch administrative-organization change bill in a modal form, in a "parent"
 * variant or an "info" variant chosen by form id. Before binding, the entry id and bill id are
 * copied into the model from the show parameters. After binding, organization data is loaded from
 * the database, and the row values passed in from the parent grid as prefixed JSON are written
 * over it. Page-cache flags set when an F7 list opens let only user picks of an organization or
 * organization type raise a confirm dialog, whose callback either reverts or reloads. After a
 * successful save the values are re-prefixed, returned to the parent view and the form closes; the
 * static entryEntityMore opens this form from the parent grid with the parameters the other
 * methods read.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Form plugin that also handles its own F7 selection events; the string keys it uses for fields
 * come partly from the shared bill constants interface it implements.
 */
public class AdminOrgBatchBasePlugin extends HRDataBaseEdit implements ClickListener, BeforeF7SelectListener, OrgBatchChgBillConstants {
    private static final Log LOG = LogFactory.getLog(AdminOrgBatchBasePlugin.class);
    /**
     * Fallback returned by getPrefix when the form id matches neither known batch entry form;
     * being static, it is shared by every instance of the plugin.
     */
    public static String prefix;
    /**
     * Page-cache flag key: set to "true" when the organization F7 opens and read back once in
     * adminOrgChanged, so values written by code do not raise the confirm dialog.
     */
    private static final String IS_CHANGE_ORG = "isChangeOrg";
    /**
     * Same one-shot flag for the organization type field; beforeF7Select writes it with the
     * identical literal "isChangeOrgType".
     */
    private static final String IS_CHANGE_ORG_TYPE = "isChangeOrgType";

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // The orgid parameter arrives as a String (entryEntityMore passes String.valueOf), so it
        // is parsed here rather than cast.
        Long orgId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("orgid"));
        // Database values go in first with orgChange false: for an entry already saved,
        // setInfoFromDb only fixes the structure view and leaves the loaded row untouched; then
        // setInfoFromEntry writes the grid values on top.
        setInfoFromDb(orgId, false);
        setInfoFromEntry();
        // Loading values through setValue marks the model dirty; clearing the flag keeps the form
        // from asking to save when the user made no edit.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        Long billId = (Long) getView().getFormShowParameter().getCustomParam("billid");
        long id = getModel().getDataEntity().getLong("id");
        // An id of 0 means the model was not loaded by primary key (the entry is not saved yet),
        // so the id that entryEntityMore always puts in the custom parameters is used instead.
        if (id == 0){
            String ids = getView().getFormShowParameter().getCustomParam("id").toString();
            getModel().setValue("id",Long.valueOf(ids));
        }
        getModel().setValue("billid",billId);
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The organization field gets its listener here, separately from the loop below.
        BasedataEdit adminOrg = getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        List<String> beforeF7ListenerControlList = getRegisterBeforeF7ListenerControlList();
        for (String registerBeforeF7Listener : beforeF7ListenerControlList) {
            BasedataEdit basedataEdit = getControl(registerBeforeF7Listener);
            // A control named in the list may be absent from this form variant, in which case
            // getControl returns null and it is skipped.
            if (basedataEdit!= null){
                // Batch fill is turned off so one F7 pick sets only this row's field.
                basedataEdit.setF7BatchFill(false);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    private List<String> getRegisterBeforeF7ListenerControlList(){
        return Arrays.asList("adminorgtype", "parentorg", "adminorgtype");
    }

    /**
     * The prefix is the tag that starts every field key in the parent grid, for example
     * "parent_adminorg" or "info_adminorg"; setInfoFromEntry strips it and afterDoOperation adds
     * it back.
     */
    private String getPrefix() {
        String formId = getView().getFormShowParameter().getFormId();
        if ("homs_batchorgentityparent".equals(formId)) {
            return "parent";
        }
        if ("homs_batchorgentityinfo".equals(formId)) {
            return "info";
        }
        return prefix;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("adminorg".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The organization picker is switched to a tree-style list form.
            showParameter.setFormId("haos_orgbatchtreelistf7");
            AuthorizedOrgResult authorizedOrgResult = AdminOrgBatchChgHelper.getOrgAuth(getView());
            // 如果没有所有组织权限，过滤组织权限范围内
            if (!authorizedOrgResult.isHasAllOrgPerm()) {
                List <Long> hasPermOrgList = authorizedOrgResult.getHasPermOrgs();
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "in", hasPermOrgList));
            }
            /*
              上级组织变更时排除平台根组织
             */
            if (getPrefix().startsWith("parent")){
                // The platform root organization is excluded by its boid when the parent variant
                // is open.
                QFilter rootFilter = new QFilter("boid", "!=", PlatformRootUtils.getLongRootIdOfPlatform());
                AdminOrgBatchChgHelper.filterF7Org(getView().getParentView(), beforeF7SelectEvent, rootFilter);
            } else {
                AdminOrgBatchChgHelper.filterF7Org(getView().getParentView(), beforeF7SelectEvent, null);
            }

            // 按所属组织过滤，并记录已点击行政组织字段
            QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(((DynamicObject)this.getModel().getValue("org")).getLong("id")));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchdate", new Date());
            beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            // Marks the organization as picked by the user, so the next change to adminorg is
            // treated as a real switch.
            getPageCache().put(IS_CHANGE_ORG, "true");
        }
        else if ("parentorg".equals(fieldKey)) {
            Long orgId = (Long) this.getModel().getDataEntity().getLong("orgid");
            // Every id returned for the current orgid is excluded from the parent choices, so none
            // of them can be picked as the new parent.
            List<Long> orgIds = AdminOrgBatchChgHelper.getOrgAndChildren(orgId);
            if (!orgIds.isEmpty()) {
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", orgIds));
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Field 5 of Calendar is DATE, so the search date is today with the time cut to
            // midnight.
            Date date = DateUtils.truncate(new Date(), 5);
            showParameter.getCustomParams().put("searchdate", date);
        }
        else if ("adminorgtype".equals(fieldKey)) {
            // Only the flag is set here; the list itself is not filtered for the organization type
            // field.
            getPageCache().put("isChangeOrgType", "true");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        // Only the two fields guarded by the page-cache flags are handled; other fields are
        // ignored.
        switch(fieldKey) {
            case "adminorg":
                adminOrgChanged(changedArgs);
                break;
            case "adminorgtype":
                adminOrgTypeChanged(changedArgs);
                break;
        }
    }

    private void adminOrgTypeChanged(PropertyChangedArgs changedArgs) {
        // Changes made by code, such as the revert below or the load in setInfoFromDb, find the
        // flag unset and return at once.
        if (!"true".equals(getPageCache().get(IS_CHANGE_ORG_TYPE))) {
            return;
        }
        // The flag is cleared before any setValue, so the revert below re-enters this method and
        // returns immediately instead of looping.
        getPageCache().put(IS_CHANGE_ORG_TYPE, "false");
        DynamicObject newValue = (DynamicObject)changedArgs.getChangeSet()[0].getNewValue();
        // Clearing the type is not allowed: the old value is put back.
        if (newValue == null) {
            getModel().setValue("adminorgtype", changedArgs.getChangeSet()[0].getOldValue());
            return;
        }
        DynamicObject orgType = (DynamicObject)changedArgs.getChangeSet()[0].getOldValue();
        // A prompt appears only when there was no previous type or the standard type behind it
        // differs; swapping to a type with the same standard type is accepted silently.
        if (orgType == null || orgType.getLong("adminorgtypestd.id") != newValue.getLong("adminorgtypestd.id")) {
            // The old type id travels as the dialog's custom value, with 0 for "none", and
            // confirmCallBack turns 0 back into null.
            Long orgTypeOld = orgType != null ? orgType.getLong("id") : 0;

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorgtype", this);
            this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致组织的所属公司发生变化，是否继续？",
                            "AdminOrgBatchBasePlugin_0", "odc-homs-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, String.valueOf(orgTypeOld));
        }
    }

    private void adminOrgChanged(PropertyChangedArgs changedArgs) {
        if (!"true".equals(getPageCache().get(IS_CHANGE_ORG))) {
            return;
        }
        getPageCache().put(IS_CHANGE_ORG, "false");
        // Clearing the organization is not allowed: the previous one is restored.
        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            getModel().setValue("adminorg", changedArgs.getChangeSet()[0].getOldValue());
            return;
        }
        DynamicObject org = ((DynamicObject) changedArgs.getChangeSet()[0].getOldValue());
        DynamicObject newOrg = ((DynamicObject) changedArgs.getChangeSet()[0].getNewValue());
        // A missing old organization becomes the text "null" in the custom value, for example
        // "null#202", which confirmCallBack checks for.
        Long orgIdOld = org != null ? org.getLong("id") : null;

        Long orgIdNew = newOrg != null ? newOrg.getLong("id") : null;

        if (newOrg != null) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorg", this);
            // The custom value joins old and new ids as "old#new", for example "101#202"; the
            // callback splits it on "#".
            this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？", "AdminorgFastChgPlugin_5", "odc-homs-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, orgIdOld + "#" + orgIdNew);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        this.getView().getFormShowParameter();
        switch (event.getCallBackId()) {
            case "adminorgtype":
                if (result == MessageBoxResult.Yes.getValue()) {
                    // On Yes the new type stays and the layout and type-dependent fields are reset
                    // for its standard type.
                    setOrgTypeInfo(getModel().getDataEntity().getDynamicObject("adminorgtype").getInt("adminorgtypestd.id"));
                } else {
                    // On Cancel the saved old type id is parsed back; 0 clears the field, any
                    // other id restores it, and the cleared flag keeps this setValue from
                    // prompting again.
                    long orgTypeId = Long.parseLong(event.getCustomVaule());
                    getModel().setValue("adminorgtype", orgTypeId != 0 ? orgTypeId : null);
                }
                break;
            case "adminorg":
                if (result != MessageBoxResult.Yes.getValue()) {
                    // With "101#202", Cancel restores 101; with "null#202" the field is cleared.
                    String orgIdOld = event.getCustomVaule().split("#")[0];
                    getModel().setValue("adminorg", !"null".equals(orgIdOld) ? orgIdOld : null);
                    break;
                } else {
                    String orgIdNew = event.getCustomVaule().split("#")[1];

                    // 切换清空行政组织类型标记
                    getPageCache().put(IS_CHANGE_ORG_TYPE, "false");

                    // orgChange true forces a full reload from the database even when the entry is
                    // already saved; its setValue on adminorg does not prompt again because the
                    // flag was cleared in adminOrgChanged.
                    setInfoFromDb(Long.parseLong(orgIdNew), true);
                    DynamicObject orgType = getModel().getDataEntity().getDynamicObject("adminorgtype");
                    // The layout is adjusted only when the loaded organization has a type.
                    if (orgType != null) {
                        AdminOrgBatchChgHelper.setOrgInfoViewByType(orgType.getLong("adminorgtypestd.id"), this.getView());
                        AdminOrgBatchChgHelper.anchorCtlByType(orgType.getInt("adminorgtypestd.id"),this.getView());
                    }
                }
        }
    }

    /**
     * The type-dependent fields are cleared because they belong to the previous type's sections;
     * the next reload from the database fills them again from the organization's company, group
     * and department records.
     */
    private void setOrgTypeInfo(int orgType) {
        AdminOrgBatchChgHelper.anchorCtlByType(orgType, this.getView());
        AdminOrgBatchChgHelper.setOrgInfoViewByType((long)orgType, this.getView());
        getModel().setValue("companytype", null);
        getModel().setValue("industrytype", null);
        getModel().setValue("groupvision", null);
        getModel().setValue("groupmission", null);
        getModel().setValue("departmenttype", null);
    }

    protected void setInfoFromEntry() {

        // 非卡片打开时，分录行的取值通过参数传入，直接setvalue
        String isCardStr = (String) getView().getFormShowParameter().getCustomParam("iscard");
        // entryEntityMore always passes "isCardFalse", so forms opened from the grid take this
        // branch.
        if(!"isCardTrue".equals(isCardStr)){
            Object selectObject = getView().getFormShowParameter().getCustomParam("selectObject");
            // selectObject is the parent grid row, serialized to JSON by entryEntityMore.
            Map<String,Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(selectObject.toString(), Map.class);
            String curPrefix = getPrefix();
            // Removes the prefix from each key, so "parent_adminorg" becomes "adminorg"; replace
            // removes every occurrence of "prefix_", and if two keys collapse to the same name the
            // one put last wins.
            Map<String, Object> noPrefixMap = map.entrySet().stream().collect(HashMap::new, (m, v) -> m.put(v.getKey().replace(curPrefix + "_", ""), v.getValue()), HashMap::putAll);
            List<String> props = new ArrayList<>();
            props.addAll(Arrays.asList("adminorg", "number", "name", "simplename", "adminorgtype",
                    "establishmentdate", "corporateorg",
                    "tobedisableflag", "changescene", "changereason", "changedescription", "adminorglayer",
                    "adminorgfunction", "oriparentorg_name", "companyarea", "city", "workplace", "org"));
            // Extension fields that PatternUtil recognizes are copied as well as the fixed list.
            for (String prop : noPrefixMap.keySet()) {
                if (PatternUtil.isExProperty(prop)) {
                    props.add(prop);
                }
            }
            Stream<String> fields = Stream.of(props.toArray(new String[0]));
            // Each key goes through the private setValue, which skips fields missing from this
            // form and null values, so a missing key keeps the database value.
            fields.forEach(s -> this.setValue(s, noPrefixMap.get(s)));
            setValue("billid",getView().getFormShowParameter().getCustomParam("billid"));
            // The new parent and its name exist only in the parent variant.
            if (curPrefix.startsWith("parent")){
                setValue("parentorg",noPrefixMap.get("parentorg"));
                setValue("parentorg_name",noPrefixMap.get("parentorg_name"));
            }
        }
        // The anchor layout is set from the current type whether the values came from the row or
        // from the database.
        DynamicObject orgTypeDy = getModel().getDataEntity().getDynamicObject("adminorgtype");
        if (orgTypeDy != null) {
            AdminOrgBatchChgHelper.anchorCtlByType(orgTypeDy.getInt("adminorgtypestd.id"),this.getView());
        }
    }

    protected void setInfoFromDb(Long orgId, boolean orgChange) {
        // An orgId of 0 loads nothing; the Long is unboxed for this check, so it must not be null.
        if (orgId == 0){
            return;
        }
        Object entryId = getView().getFormShowParameter().getCustomParam("id");
        HRBaseServiceHelper orgChgBillEntryDAO = new HRBaseServiceHelper("homs_batchorgentity");
        boolean entryIdExists = orgChgBillEntryDAO.isExists(entryId);
        // For a saved entry that is not being switched, the model already holds the saved row, so
        // only an empty structure-project entry is rebuilt into the view.
        if (!orgChange && entryIdExists) {
            DynamicObjectCollection structProjectEntry = (DynamicObjectCollection)getModel().getEntryEntity("struct_project_entry");
            if (structProjectEntry == null || structProjectEntry.size() == 0) {
                AdminOrgBatchChgHelper.setStructView(this.getView());
            }
            return;
        }
        // Existing cooperation rows are cleared before the new organization's rows are added, so
        // two organizations' rows never mix.
        getModel().deleteEntryData("cooprelentryentity");
        DynamicObject orgMasterInfo = AdminOrgBatchChgHelper.getOrgDyById(orgId);
        // The department, company, group and cooperation lookups use the organization's boid,
        // while the adminorg field keeps the id it was loaded by.
        long orgBoId = orgMasterInfo.getLong("boid");
        DynamicObject orgDeptInfo = AdminOrgBatchChgHelper.getDepartment(orgBoId);
        DynamicObject orgCompanyInfo = AdminOrgBatchChgHelper.getCompany(orgBoId);
        DynamicObject orgGroupInfo = AdminOrgBatchChgHelper.getGroup(orgBoId);
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgBoId);
        this.setCoopInfo(orgCoopInfoArr);
        getModel().setValue("adminorg", orgId);
        getModel().setValue("orgid", orgId);
        getModel().setValue("adminorgtype",orgMasterInfo.getLong("adminorgtype.id"));
        // In the parent variant the new parent starts empty for the user to choose; in the info
        // variant the current parent is kept, mapped through getHisId.
        if (getPrefix().startsWith("parent")){
            getModel().setValue("parentorg",null);
        }else {
            getModel().setValue("parentorg", AdminOrgBatchChgHelper.getHisId(orgMasterInfo.getLong("parentorg.id")));
        }
        OrgChgUtil.setValue(this.getModel(), orgMasterInfo, "", "name");
        getModel().setValue("orgoriname", orgMasterInfo.get("name"));
        getModel().setValue("number", orgMasterInfo.get("number"));
        getModel().setValue("simplename", orgMasterInfo.getLocaleString("simplename"));
        // The original parent id and its long name are kept apart from parentorg so the change can
        // be compared later.
        getModel().setValue("oriparentorg", orgMasterInfo.getLong("parentorg.id"));
        // The modify time comes from the model of the view returned by OrgChgUtil.getView and is
        // passed to the long-name lookup with the parent id.
        Date modifyTime = OrgChgUtil.getView(getView()).getModel().getDataEntity().getDate("modifytime");
        getModel().setValue("oriparentorg_name", OrgBatchBillHelper.getOrgLongName(orgMasterInfo.getLong("parentorg.id"),modifyTime,null));
        getModel().setValue("parentorg_name",null);

        getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
        getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
        getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
        getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
        getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer"));
        getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
        getModel().setValue("companyarea", orgMasterInfo.get("companyarea"));
        getModel().setValue("city", orgMasterInfo.get("city"));
        getModel().setValue("workplace", orgMasterInfo.get("workplace"));
        getModel().setValue("detailaddress", orgMasterInfo.get("detailaddress"));
        // A stored index outside 1..99999 is replaced by one worked out from the organization's
        // siblings in getOrgIndex.
        getModel().setValue("index",getOrgIndex(orgMasterInfo.getInt("index"), orgMasterInfo));
        getModel().setValue("description", orgMasterInfo.get("description"));
        getModel().setValue("positioning", orgMasterInfo.get("positioning"));
        getModel().setValue("mainduty", orgMasterInfo.get("mainduty"));
        getModel().setValue("safelevel", orgMasterInfo.get("safelevel"));
        getModel().setValue("safetype", orgMasterInfo.get("safetype"));
        getModel().setValue("safedescription", orgMasterInfo.get("safedescription"));

        // When the organization has no company, group or department record, the matching fields
        // are set to null so values from a previously loaded organization do not remain.
        if (orgCompanyInfo != null) {
            getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
            getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
        }else{
            getModel().setValue("companytype", null);
            getModel().setValue("industrytype", null);
        }
        if (orgGroupInfo != null) {
            getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
            getModel().setValue("groupmission", orgGroupInfo.get("groupmission"));
        }else{
            getModel().setValue("groupvision", null);
            getModel().setValue("groupmission", null);
        }
        if (orgDeptInfo != null) {
            getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
        }else{
            getModel().setValue("departmenttype",null);
        }
        // The owning org is overwritten only when the caller passed one.
        Object orgParam = getView().getFormShowParameter().getCustomParam("org");
        if (orgParam != null) {
            getModel().setValue("org", orgParam);
        }
        MainEntityType dataEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Extension fields are copied only when the organization entity has a field with the same
        // name.
        Map<String, IDataEntityProperty> allFields = ((MainEntityType) orgMasterInfo.getDataEntityType()).getAllFields();
        for (IDataEntityProperty property : properties) {
            if (PatternUtil.isExProperty(property.getName()) && allFields.containsKey(property.getName())) {
                getModel().setValue(property.getName(), orgMasterInfo.get(property.getName()));
            }
        }
        // The structure-project entry is cleared and rebuilt for the loaded organization, with
        // orgChange passed through.
        getModel().deleteEntryData("struct_project_entry");
        AdminOrgBatchChgHelper.setStructProjectEntry(getView(), orgChange, true);
    }

    private void setValue(String key, Object value){
        // Keys that are not fields of this form are skipped, as are null values, so missing data
        // never clears a field.
        if (getModel().getProperty(key) == null) {
            return;
        }
        Class<?> propertyType = getModel().getDataEntityType().getProperty(key).getPropertyType();
        DynamicProperty dynamicProperty = getModel().getDataEntityType().getProperty(key);
        if (value == null){
            return;
        }
        // A single reference arrives from JSON as a map, and the field is set by its "id" entry.
        if(propertyType.equals(DynamicObject.class) && dynamicProperty instanceof BasedataProp){
            Object id = ((Map<String, Object>) value).get("id");
            if (id != null && !(HRStringUtils.equals(value.toString(),"0"))) {
                getModel().setValue(key, id);
            }
        }else if (propertyType.equals(DynamicObject.class) && dynamicProperty instanceof MulBasedataProp && (value instanceof List)){
            MulBasedataProp property = (MulBasedataProp)getModel().getDataEntityType().getProperty(key);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(property.getBaseEntityId());
            LOG.info("set MulBasedataProp value [{}]", value);
            ((List<?>) value).forEach(map ->{
                // Each row gets an empty referenced object carrying only the id, for example
                // {"fbasedataid_id":5} becomes a row pointing to record 5; rows with neither form
                // are dropped.
                DynamicObject dy = new DynamicObject(property.getDynamicCollectionItemPropertyType());
                if ((Long) ((Map<?, ?>) map).get("fbasedataid_id") != null){
                    dy.set("fbasedataid_id", (Long) ((Map<?, ?>) map).get("fbasedataid_id"));
                    DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                    emptyDynamicObject.set("id",(Long) ((Map<?, ?>) map).get("fbasedataid_id"));
                    dy.set("fbasedataid",emptyDynamicObject);
                    dynamicObjectCollection.add(dy);
                }else {
                    Object fbasedataid = ((Map<?, ?>) map).get("fbasedataid");
                    if (fbasedataid instanceof Map && ((Map<?, ?>) fbasedataid).get("id") instanceof Long) {
                        Long id = (Long) ((Map<?, ?>) fbasedataid).get("id");
                        dy.set("fbasedataid_id", id);
                        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                        emptyDynamicObject.set("id",id);
                        dy.set("fbasedataid",emptyDynamicObject);
                        dynamicObjectCollection.add(dy);
                    }
                }
            });
            // If no row was usable, the field is set to null instead of an empty collection.
            getModel().setValue(key, dynamicObjectCollection.size() != 0 ? dynamicObjectCollection : null);
        } else{
            // Plain values such as text, dates and flags are written as they are.
            getModel().setValue(key,value);
        }
    }

    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        // The index is recomputed only when it is missing or outside 1..99999; a valid stored
        // index is returned unchanged.
        if (index == null || index < 1 || index > 99999) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"));
            // The siblings are the current versions under the same parent, leaving out this
            // organization itself.
            qFilter = qFilter.and("id", "!=", orgMasterInfo.getLong("id")).and("iscurrentversion", "=", true);
            String selectProperties = "id,parentorg.id,index";
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection(selectProperties, qFilter.toArray());
            index = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    // The index moves to sibling+1 whenever a sibling is at least the running
                    // value, and stops moving once it reaches 100000; for siblings 3, 1, 7 it goes
                    // 1, 4, 4, 8, so the result is one past the largest sibling index.
                    if (!(dy.getInt("index") < index || index >= 100000)) {
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return index;
    }

    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        // With no cooperation records nothing is added, but the dirty flag below is still cleared.
        if (orgCoopInfoArr.length > 0) {
            // The three columns are the relation type id, the team id and the source cooperation
            // record id.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("coopreltyp", new Object[0]);
            vs.addField("cooporgteam", new Object[0]);
            vs.addField("cooprelid", new Object[0]);

            for (DynamicObject coop : orgCoopInfoArr) {
                // Rows whose relation type id equals 1010L are left out of the entry.
                if (coop.getLong("coopreltype.id") != 1010L) {
                    vs.addRow(new Object[] {coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null, coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null, coop.get("id")});
                }
            }

            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            // The rows are created between beginInit and endInit, and updateView then refreshes
            // the grid on the client.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only a successful save hands data back; other operations and failed saves leave the form
        // open.
        if (HRStringUtils.equals(key, "save") && result.isSuccess()) {
            DynamicObject data = this.getModel().getDataEntity();
            Map<String, Object> map = new HashMap<>(1);
            Stream<String> entryEntity = Stream.of("adminorg", "number", "name", "simplename",
                    "adminorgtype", "corporateorg",
                    "tobedisableflag", "changescene", "changereason", "changedescription", "adminorglayer",
                    "adminorgfunction", "companyarea", "city", "workplace", "org", "safelevel", "safetype");
            // The fixed fields are read through OrgChgUtil.getValue, and extension fields are
            // added below by name.
            entryEntity.forEach(s -> map.put(s, OrgChgUtil.getValue(getModel(), s)));
            DynamicObject dataEntity = getModel().getDataEntity(true);
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            DataEntityPropertyCollection properties;
            properties = dataEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (PatternUtil.isExProperty(property.getName())) {
                    map.put(property.getName(), data.get(property.getName()));
                }
            }
            String curPrefix = getPrefix();
            // The parent variant returns the new parent and its name; the info variant returns the
            // parent, the original parent name and the establishment date.
            if (curPrefix.startsWith("parent")){
                map.put("parentorg",data.getDynamicObject("parentorg"));
                map.put("parentorg_name",data.getLocaleString("parentorg_name"));
            }else {
                map.put("parentorg",data.getDynamicObject("parentorg"));
                map.put("oriparentorg_name",data.getString("oriparentorg_name"));
                map.put("establishmentdate",data.getDate("establishmentdate"));
            }
            // Adds the prefix back, so "adminorg" becomes "parent_adminorg", matching the grid
            // column keys that setInfoFromEntry stripped.
            Map<String, Object> prefixMap = map.entrySet().stream().collect(HashMap::new, (m, v) -> m.put(curPrefix + "_" + v.getKey(), v.getValue()), HashMap::putAll);
            // The id is put without a prefix so the parent can find the row it belongs to.
            prefixMap.put("id",data.getLong("id"));
            // The map reaches the parent through the close callback that entryEntityMore
            // registers, and the form then closes.
            this.getView().returnDataToParent(prefixMap);
            this.getView().close();
        }
    }

    /**
     * Opens the modal editor for the focused row of the parent grid "entryentity_" + tag; tag must
     * be "parent" or "info" for a form id to be set.
     */
    public static void entryEntityMore(IDataModel iDataModel, IFormView iFormView, String tag, OperationStatus status){
        EntryGrid entryEntity = (EntryGrid)iFormView.getControl("entryentity_"+tag);
        int row = entryEntity.getEntryState().getFocusRow();
        DynamicObject dynamicObject = iDataModel.getDataEntity(true).getDynamicObjectCollection("entryentity_"+tag).get(row);
        // The whole row becomes a map and later the selectObject JSON that setInfoFromEntry reads.
        Map<String, Object> map = HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject);
        long id = dynamicObject.getLong("id");
        BillShowParameter formShowParameter = new BillShowParameter();
        if ("parent".equals(tag)){
            formShowParameter.setFormId("homs_batchorgentityparent");
        }else if("info".equals(tag)){
            formShowParameter.setFormId("homs_batchorgentityinfo");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_batchorgentity");
        // A row already saved in homs_batchorgentity is opened by primary key; otherwise
        // beforeBindData takes the id from the custom parameter.
        boolean exists = helper.isExists(id);
        if (exists){
            formShowParameter.setPkId(id);
        }else {
            formShowParameter.setCustomParam("id", id);
        }
        formShowParameter.setStatus(status);
        // The id is also always passed as a custom parameter, which setInfoFromDb uses to check
        // whether the entry is saved.
        formShowParameter.setCustomParam("id", id);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("selectObject",SerializationUtils.toJsonString(map));
        formShowParameter.setCustomParam("billid", iDataModel.getValue("id"));
        // The row's organization is read from its prefixed key, for example "info_adminorg.id",
        // and sent as text for afterBindData to parse.
        formShowParameter.setCustomParam("orgid",String.valueOf(dynamicObject.getLong(tag + "_" + "adminorg" + "." + "id")));
        // "isCardFalse" makes setInfoFromEntry copy the row values into the form.
        formShowParameter.setCustomParam("iscard","isCardFalse");
        formShowParameter.setCustomParam("org",iDataModel.getDataEntity().getLong("org.id"));
        int sequence = AdminOrgBatchChgHelper.getEntrySeq(iDataModel, BillEntryHelperEnum.getChangeTypeIdByPrefix(tag));
        formShowParameter.setCustomParam("sequence", sequence);
        // The close callback goes to the bill plugin with the grid key as action id, so the
        // returned map can be written into that grid.
        formShowParameter.setCloseCallBack(new CloseCallBack(AdminorgBatchBillPlugin.class.getName(),"entryentity_"+tag));
        iFormView.showForm(formShowParameter);
    }
}
