/*
 * Drives the form for adding one administrative organization to a batch-change bill. It fills
 * defaults when the form is bound, keeps a code-rule number and the belonging company in step with
 * the fields that feed them, and returns the saved row to the parent bill view. Page-cache keys
 * carry state between events: "paramsChangeSetNumber" stops number regeneration while binding,
 * "codeRuleNumber" holds the last number the code rule issued so it can be recycled, and
 * "orgTypeStd" holds the standard type the visible fields were laid out for. Every field change
 * passes through propertyChanged, and propertyChangedGetNumber recycles, recomputes and
 * regenerates the number for the field keys it lists. Type switches and closing with unsaved edits
 * both go through confirm dialogs whose outcomes are handled in confirmCallBack.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.service.adminorg.util.AdminOrgFindBelongCompanyHelper;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.common.model.adminorg.FindBelongCompanyModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;

/**
 * Serves as the form plugin and as the before-F7-select listener for the org type and parent org
 * fields; registerListener wires that listener.
 */
public class AdminorgBatchAddBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Key of the org type field; it is used as the control key, as a model property and as a case
     * label in propertyChangedGetNumber, where it is renamed to the code-rule parameter "orgtype".
     */
    private static final String ORG_TYPE = "adminorgtype";
    /**
     * Page-cache key that getBelongCompany writes and readTempBelongCompany reads; "true" means
     * the belonging company resolved to this org itself, so the belongcompany field was left
     * empty.
     */
    private static final String CACHE_KEY_IS_BELONG_COMPANY_THIS_ORG = "page_cache_key_is_belong_company_this_org";
    //上级字段
    private static final String PARENT = "parentorg";
    /**
     * The logger's only use in this class is for a ParseException from the bill's effective date.
     */
    private static final Log logger = LogFactory.getLog(AdminorgBatchAddBillPlugin.class);

    public static Map<String, String>  tobeDisabledEntryMap = new HashMap<String, String>(){{
        put("entryentity_info", "info_");
        put("entryentity_parent", "parent_");
    }};

    /**
     * New records (id 0) take the bill id and standard type from show parameters and get an orgid.
     * All records then get the parent, the effective date, carried-over change info and a number.
     * "paramsChangeSetNumber" stays "false" until the end, so the setValue calls made here pass
     * through propertyChanged without recycling or regenerating a number.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        //表示新建、复制、打开新增单的时候不触发编码的生成
        getPageCache().put("paramsChangeSetNumber", "false");
        long entityId = this.getModel().getDataEntity().getLong("id");
        if (entityId == 0) {
            final String adminOrgTypeIdStr = (String) this.getView().getFormShowParameter().getCustomParam("adminOrgTypeStdId");
            Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
            this.getModel().setValue("billid", billId);

            // 是否已生成组织id
            long temporaryId = getModel().getDataEntity().getLong("orgid");
            // A non-zero orgid is kept, so binding a record that already carries one does not
            // allocate a second id; findBelongCompany later uses this id to find this org in the
            // results.
            if (temporaryId == 0) {
                // 生成唯一id
                getModel().setValue("orgid", ORM.create().genLongId("haos_adminorgdetail"));
            }
            Long adminOrgTypeStd;
            // With no adminOrgTypeStdId parameter, the default standard type id 1040 is used; a
            // non-numeric string makes Long.parseLong throw NumberFormatException.
            if (HRStringUtils.isEmpty(adminOrgTypeIdStr)) {
                adminOrgTypeStd = 1040L;
            } else {
                adminOrgTypeStd = Long.parseLong(adminOrgTypeIdStr);
            }
            //缓存组织的标准类型
            getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
            // orgTypeChange reads initFlag to treat the first adminorgtype change after opening as
            // initialization, which means it shows no confirm dialog and regenerates the number
            // directly.
            getPageCache().put("initFlag", "true");
            //展示组织所对应的信息
            AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, getView());
        } else {
            // For a stored record, the standard type comes from the saved adminorgtype reference
            // and not from show parameters.
            DynamicObject orgType = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
            Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
            //缓存组织的标准类型
            getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
            //展示组织所对应的信息
            AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, getView());
        }

        // The parentId parameter arrives as a string id. The parent's long name is resolved as of
        // the modifytime of the view that OrgChgUtil.getView returns.
        if (!HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("parentId"))) {
            getModel().setValue(PARENT, Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("parentId")));
            Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
            getModel().setValue("parentorg_name", OrgBatchBillHelper.getOrgLongName(Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("parentId")), modifyTime, null));
        }

        // 主数据同时生效
        Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
        Date billBsed;
        try {
            // billBsed is parsed with pattern yyyy-MM-dd. If establishmentdate is empty and
            // billBsed is present, bsed becomes billBsed. If establishmentdate is set, bsed takes
            // it. If both are empty, bsed is set to null. A ParseException skips every bsed
            // assignment and is only logged.
            billBsed = this.getView().getFormShowParameter().getCustomParam("billBsed") == null ? null :
                    HRDateTimeUtils.parseDate(this.getView().getFormShowParameter().getCustomParam("billBsed").toString(), "yyyy-MM-dd");
            // 成立日期为空时使用单据的生效日期
            if (establishmentDate == null && billBsed != null) {
                this.getModel().setValue("bsed", billBsed);
            } else {
                this.getModel().setValue("bsed", establishmentDate);
            }

        } catch (ParseException parseException) {
            logger.error("kd.hr.homs.formplugin.web.orgbatch.AdminorgBatchAddBillPlugin Exception ", parseException);
        }
        // 表示本层级新增组织主表面单带值,所属公司不带值
        setLastTimeAddOrgInfo();

        String mergeSplit = (String)this.getView().getFormShowParameter().getCustomParam("mergeSplit");
        // Save-and-new is hidden for any non-empty mergeSplit value other than "0"; empty and "0"
        // leave the button visible.
        if (HRStringUtils.isNotEmpty(mergeSplit) && !HRStringUtils.equals("0", mergeSplit)) {
            getView().setVisible(false, new String[]{"bar_saveandnew"});
        }
        // When no number exists yet, the belonging company is set first, so the code-rule input
        // object that getAdminorgHrDy builds next already contains it. When a number exists, only
        // the field's editability is decided.
        DynamicObject orgDy = getModel().getDataEntity();
        // 初始化编号
        if (HRStringUtils.isEmpty(orgDy.getString("number"))) {
            // 生成所属公司
            setBelongCompany();
            DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
            setOrgNumber(adminorgHrDy);
        } else {
            setOrgNumberEnable();
        }
        // From here on, changes to code-rule inputs recycle and regenerate the number through
        // propertyChangedGetNumber.
        getPageCache().put("paramsChangeSetNumber", "true");
    }

    /**
     * Used when a number is already present. It locks the number field when there is no org, or
     * when a code rule exists and does not allow edits. In every other case the field's current
     * editability is left as is.
     */
    private void setOrgNumberEnable() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 若org为空则禁用
        if (org == null) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            return;
        }
        // 获取参数
        long orgid = org.getLong("id");
        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
        // Every CodeRuleServiceHelper call in this class passes the same triple: entity
        // "haos_adminorghr", the input object and the org id as a string. Recycling depends on the
        // same triple being used.
        boolean cudeRule = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(orgid));
        // 编码规则存在且编码不可修改则禁用
        if (cudeRule && !CodeRuleServiceHelper.isModifiable("haos_adminorghr", adminorgHrDy, String.valueOf(org.getLong("id")))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
        }
    }

    /**
     * 按编码规则生成编号，并将生成的编号缓存，以便关闭或参数变化时回收
     *
     * @param adminorgHrDy
     */
    private void setOrgNumber(DynamicObject adminorgHrDy) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 若org为空则禁用
        if (org == null) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            return;
        }
        // 当前设置的number不为空，且与规则生成的编码不一致，则说明已经修改编码，直接跳过
        String number = getModel().getDataEntity().getString("number");
        if (HRStringUtils.isNotEmpty(number) &&
                !HRStringUtils.equals(number, getView().getPageCache().get("codeRuleNumber"))) {
            return;
        }
        // 获取参数
        long orgid = org.getLong("id");
        boolean cudeRule = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(orgid));
        // Three outcomes. A modifiable rule writes a fresh unique number. A non-modifiable rule
        // only locks the field and writes nothing. No rule at all clears the number and unlocks
        // the field.
        if (cudeRule) {
            if (CodeRuleServiceHelper.isModifiable("haos_adminorghr", adminorgHrDy, String.valueOf(org.getLong("id")))) {
                String orgNumber = CodeRuleServiceHelper.getNumber("haos_adminorghr", adminorgHrDy, String.valueOf(org.getLong("id")));

                // The candidate is checked against numbers already stored in haos_adminorgdetail.
                // On a clash, the method calls itself to draw another number, and the clashing
                // candidate is not cached or recycled.
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                QFilter qFilter = new QFilter("number", "=",orgNumber);
                if (!hrBaseServiceHelper.isExists(qFilter)){
                    getModel().setValue("number", orgNumber);
                    getView().getPageCache().put("codeRuleNumber", orgNumber);
                }else{
                    // 编号已存在，重新生成
                    setOrgNumber(adminorgHrDy);
                }
            }else {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            }
        }else {
            // Emptying "codeRuleNumber" makes beforeClosed, confirmCallBack and
            // propertyChangedGetNumber skip recycling, because they all require a non-empty cached
            // number.
            getModel().setValue("number", null);
            getView().getPageCache().put("codeRuleNumber", "");
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"number"});
        }
    }



    /**
     * The close has three paths. If "isclose" is true, it is the second close that confirmCallBack
     * started, so it passes and the flag resets. If the data changed, the close is cancelled and a
     * confirm dialog asks the user. If the data is unchanged, an unsaved generated number is
     * recycled.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        String isCancelOverFlag = this.getView().getPageCache().get("isclose");
        if (HRStringUtils.isNotEmpty(isCancelOverFlag) && "true".equals(isCancelOverFlag)) {
            // The dirty flag is cleared on this pass so the changed-data check does not stop the
            // close that the user already confirmed.
            this.getModel().setDataChanged(false);
            this.getView().getPageCache().put("isclose", "false");
        } else {
            boolean dataChanged = getModel().getDataChanged();
            if (dataChanged) {
                event.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close_addbill", this);
                // The dialog buttons are relabelled so that Cancel means "back to editing" and Yes
                // means "exit"; the result arrives in confirmCallBack under id "close_addbill".
                Map<Integer, String> btnNameMaps = new HashMap(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AdminorgBatchBillPlugin_2", "odc-homs-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AdminorgBatchBillPlugin_3", "odc-homs-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。", "AdminorgBatchBillPlugin_1", "odc-homs-formplugin", new Object[0]);

                this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            } else {
                String codeRuleNumber = getView().getPageCache().get("codeRuleNumber");
                if (!StringUtils.isEmpty(codeRuleNumber)) {
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    if (org == null) {
                        return;
                    }
                    String saveResult = getView().getPageCache().get("saveResult");
                    // afterDoOperation sets "saveResult" to "true" after a successful save. A
                    // saved number stays in use, and only a number that was generated but never
                    // saved goes back to the code rule.
                    if (!"true".equals(saveResult)) {
                        long orgId = org.getLong("id");
                        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
                        CodeRuleServiceHelper.recycleNumber("haos_adminorghr", adminorgHrDy, String.valueOf(orgId), codeRuleNumber);
                    }
                }
            }
        }
    }


    /**
     * Runs after binding. It gives a new record an id, remembers the parent id for the comparison
     * after saving, refreshes the parent's name and applies extension-property defaults from the
     * parent row. It then clears the dirty flag so these defaults do not trigger the close prompt.
     */
    @Override
    public void afterBindData(EventObject event) {
        //若还没有id则先生成一个唯一Id
        long orgId = getModel().getDataEntity().getLong("id");
        if (orgId == 0) {
            getModel().setValue("id", ORM.create().genLongId("haos_adminorgdetail"));
        }
        Date modifyTime = OrgChgUtil.getView(this.getView()).getModel().getDataEntity().getDate("modifytime");
        DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject(PARENT);
        if (parentOrg != null) {
            // "beforeParentOrgId" is compared in afterDoOperation with the parent present at save
            // time, to tell the parent view whether the parent changed.
            getView().getPageCache().put("beforeParentOrgId", parentOrg.getString("id"));
            this.getModel().setValue("parentorg_name", OrgBatchBillHelper.getOrgLongName(Long.valueOf(parentOrg.getLong("id")), modifyTime, null));
        }
        //给默认扩展属性赋值
        Object selectObject = this.getView().getFormShowParameter().getCustomParam("selectObject");
        if (selectObject != null) {
            // selectObject is a JSON map of the parent entry row. String.replace removes every
            // "add_" in a key, not only a leading one. If two keys become equal after stripping,
            // the putAll/put merge keeps whichever one is inserted later.
            Map<String, Object> map = SerializationUtils.fromJsonString(selectObject.toString(), Map.class);
            Map<String, Object> noPrefixMap = map.entrySet().stream()
                    .collect(HashMap::new, (result, entry) -> result.put(entry.getKey().replace("add_", ""), entry.getValue()), HashMap::putAll);
            List<String> props = new ArrayList<>();
            for (String prop : noPrefixMap.keySet()) {
                // Only keys that PatternUtil.isExProperty accepts are copied into this form,
                // through setValue, which converts them by property type.
                if (PatternUtil.isExProperty(prop)) {
                    props.add(prop);
                }
            }
            Stream<String> fields = Stream.of(props.toArray(new String[0]));
            fields.forEach(s -> setValue(s, noPrefixMap.get(s)));
        }
        AdminOrgBatchChgHelper.setStructProjectEntry(getView(), false, true);
        this.getModel().setDataChanged(false);
    }

    /**
     * Turns a JSON-deserialized value into what the model field expects. A single base-data
     * reference is given as a Map holding "id". A multi base-data value is given as a List of Maps
     * holding "fbasedataid_id". Anything else is set as is. Unknown keys and null values are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    private void setValue(String key, Object value){
        if (this.getModel().getProperty(key) == null) {
            return;
        }
        Class<?> propertyType = this.getModel().getDataEntityType().getProperty(key).getPropertyType();
        DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty(key);
        if (value == null) {
            return;
        }
        // For a single reference, only the id from the map is passed to setValue, and a null id
        // writes nothing.
        if(propertyType.equals(DynamicObject.class) && dynamicProperty instanceof BasedataProp){
            Object id = ((Map)value).get("id");
            if(id != null && !HRStringUtils.equals(value.toString(), "0")){
                this.getModel().setValue(key, id);
            }
        }else if(propertyType.equals(DynamicObject.class) && dynamicProperty instanceof MulBasedataProp && value instanceof List){
            // Each list item becomes a collection row holding the id and an empty base object
            // carrying only that id, so no base record is loaded here.
            MulBasedataProp property = (MulBasedataProp)this.getModel().getDataEntityType().getProperty(key);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(property.getBaseEntityId());

            ((List) value).forEach(map -> {
                DynamicObject dy = new DynamicObject(property.getDynamicCollectionItemPropertyType());
                dy.set("fbasedataid_id", (Long) ((Map)map).get("fbasedataid_id"));
                DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                emptyDynamicObject.set("id", (Long) ((Map)map).get("fbasedataid_id"));
                dy.set("fbasedataid", emptyDynamicObject);
                dynamicObjectCollection.add(dy);
            });
            // An empty list clears the field (null) instead of setting an empty collection.
            this.getModel().setValue(key, dynamicObjectCollection.size() == 0 ? null : dynamicObjectCollection);
        }else{
            this.getModel().setValue(key, value);
        }
    }

    /**
     * Routes three fields to their handlers. isGetNumber turns false for adminorgtype because
     * orgTypeChange regenerates the number itself, either directly or from the confirm callback.
     * Other fields reach propertyChangedGetNumber, which ignores keys outside its list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // 修改参数
        String fieldKey = changedArgs.getProperty().getName();
        boolean isGetNumber = true;
        switch (fieldKey) {
            case "establishmentdate":
                // 主数据同时生效
                setEstablishmentDateToBsed((Date) changedArgs.getChangeSet()[0].getNewValue());
                break;
            case "adminorgtype":
                // 切换行政组织类型
                orgTypeChange(changedArgs);
                isGetNumber = false;
                break;
            case "parentorg":
                // 上级组织发生改动，从上级组织带出地域信息
                orgParentChange(changedArgs);
                break;
            default:
                break;
        }
        if (HRStringUtils.equals("true", getPageCache().get("paramsChangeSetNumber")) && isGetNumber){
            // The old value from the first change-set entry is passed on so that recycling can
            // rebuild the code-rule input the existing number was issued with.
            propertyChangedGetNumber(fieldKey, changedArgs.getChangeSet()[0].getOldValue());
        }
    }

    /**
     * Copies area, city and workplace from the new parent only when a parent was picked and
     * companyarea is still empty. These setValue calls re-enter propertyChanged, so each copied
     * field can itself trigger number regeneration.
     */
    private void orgParentChange(PropertyChangedArgs changedArgs) {
        // 所属地域为空时，从上级组织带出所属地域、城市、工作地点
        if (changedArgs.getChangeSet()[0].getNewValue() != null && this.getModel().getDataEntity().getDynamicObject("companyarea") == null) {
            DynamicObject parentOrgDy = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            this.getModel().setValue("companyarea", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("companyarea")));
            this.getModel().setValue("city", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("city")));
            this.getModel().setValue("workplace", HRDyObjectPropUtil.getIdLongObject(parentOrgDy.getDynamicObject("workplace")));
        }
    }

    /**
     * 设置所属公司
     */
    private void setBelongCompany() {
        DynamicObject belongCompany = getBelongCompany();
        getModel().beginInit();
        getModel().setValue("belongcompany", belongCompany);
        getModel().endInit();
    }

    /**
     * 获取所属公司
     *
     * @return DynamicObject
     */
    private DynamicObject getBelongCompany() {
        DynamicObjectType belongCompanyComplexType = (DynamicObjectType) ((BasedataProp) this.getModel().getDataEntityType().getFields().get("belongcompany")).getComplexType();
        if (this.getModel().getDataEntity().getLong("adminorgtype.adminorgtypestd.id") == 0L
                || this.getModel().getDataEntity().getLong("parentorg.boid") == 0L) {
            // 组织类型未初始化完成或者上级组织未填写，则不进行查询
            getView().getPageCache().put("page_cache_key_is_belong_company_this_org", Boolean.FALSE.toString());
            return null;
        }

        // 判断是否为公司或集团，若是，则不需要查询所属公司
        if (AdminOrgFindBelongCompanyHelper.isCompanyOrGroup(this.getModel().getDataEntity())) {
            // 所属公司为自身
            getView().getPageCache().put("page_cache_key_is_belong_company_this_org", Boolean.TRUE.toString());
            return null;
        }

        // The lookup is keyed by orgid, the id that findBelongCompany also gives this org's model.
        // Example: a map value equal to thisOrgId means the org is its own company.
        long thisOrgId = getModel().getDataEntity().getLong("orgid");
        Map<Long, Long> belongCompanyMap = findBelongCompany();
        Long belongCompanyId = belongCompanyMap.get(thisOrgId);
        if (belongCompanyId.longValue() == thisOrgId) {
            // 所属组织id为自己，自身所属组织缓存为true
            getView().getPageCache().put("page_cache_key_is_belong_company_this_org", Boolean.TRUE.toString());
            return null;
        }

        getView().getPageCache().put("page_cache_key_is_belong_company_this_org", Boolean.FALSE.toString());
        // The company is loaded with the complex type of the belongcompany field, so the object
        // matches what that field expects.
        return BusinessDataServiceHelper.loadSingle(belongCompanyId, belongCompanyComplexType);
    }

    /**
     * 获取本层级新增组织及本组织的所属公司
     * @return Map
     */
    private Map<Long, Long> findBelongCompany() {
        long thisOrgId = getModel().getDataEntity().getLong("orgid");
        IFormView parentView = this.getView().getParentView();
        IFormView billView;
        // 父页面即批量变动单据
        if (HRStringUtils.equals("homs_orgbatchchgbill", parentView.getEntityId())) {
            billView = parentView;
        } else {
            // 否则取父页面的父页面
            billView = parentView.getParentView();
        }
        DynamicObject parentBill = billView.getModel().getDataEntity(true);
        // 本层级所有新增的行政组织
        DynamicObjectCollection addEntry = parentBill.getDynamicObjectCollection("entryentity_add");
        // The row whose add_adminorg equals this form's orgid is dropped, so the current org enters the list
        // only once, with its unsaved values from this form.
        List<FindBelongCompanyModel> addFindBelongCompanyModelList = addEntry.stream()
                .filter(org -> org.getLong("add_adminorg") != thisOrgId)
                .map(org -> {
                    FindBelongCompanyModel findBelongCompanyModel = new FindBelongCompanyModel();
                    findBelongCompanyModel.setId(org.getLong("add_adminorg"));
                    findBelongCompanyModel.setParentId(org.getLong("add_parentorg.boid"));
                    findBelongCompanyModel.setTypeStdId(org.getLong("add_adminorgtype.adminorgtypestd.id"));
                    return findBelongCompanyModel;
                }).collect(Collectors.toList());

        // 添加本身数据
        FindBelongCompanyModel thisOrgModel = new FindBelongCompanyModel();
        thisOrgModel.setId(thisOrgId);
        thisOrgModel.setParentId(this.getModel().getDataEntity().getLong("parentorg.boid"));
        thisOrgModel.setTypeStdId(this.getModel().getDataEntity().getLong("adminorgtype.adminorgtypestd.id"));
        addFindBelongCompanyModelList.add(thisOrgModel);

        // No changed existing orgs are supplied; only added orgs take part in the lookup.
        List<FindBelongCompanyModel> chgFindBelongCompanyModelList = new ArrayList<>();

        return AdminOrgFindBelongCompanyHelper.findBelongCompanyMap(addFindBelongCompanyModelList, chgFindBelongCompanyModelList);
    }

    /**
     * 行政组织类型发生切换，进行组织类型对应信息的展示或清空
     * @param changedArgs
     */
    private void orgTypeChange(PropertyChangedArgs changedArgs) {
        // 原行政组织标准类型
        String oldOrgTypeStd = getPageCache().get("orgTypeStd");
        // A cleared type returns without regenerating, because propertyChanged has already
        // switched off regeneration for this field.
        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        // 现行政组织标准类型
        Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
        String orgTypeStdStr = String.valueOf(orgTypeStd);

        // The first change after opening is handled without a dialog. Fields are cleared only if
        // the standard id differs from the cached one, and the number is regenerated directly.
        if ("true".equals(getPageCache().get("initFlag"))) {
            // 初始化
            getPageCache().put("initFlag", null);
            if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
                // 初始类型与缓存的标准类型不一致，进行清空
                cleanAddOrgInfo();
            }
            propertyChangedGetNumber("adminorgtype", changedArgs.getChangeSet()[0].getOldValue());
            return;
        }
        // When the user switches to a different standard id, the old type id (0 if none) is stored
        // in the cache and passed as the dialog's custom value, so confirmCallBack can either
        // regenerate from it or restore it.
        if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
            DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            Long orgTypeOld = orgType == null ? 0L : orgType.getLong("id");
            getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_orgtype", this);
            getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，页面将重新显示对应的信息，原来的信息将被清空，是否继续？", "AdminorgFastChgPlugin_37", "odc-homs-formplugin", new Object[0])
                    , "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, String.valueOf(orgTypeOld));
            // 编码在确认回调中重新生成
            getView().getPageCache().put("numberByOrgType", "1");
        } else {
            // 不等于0时重新生成编码
            if (!HRStringUtils.equals("0", getView().getPageCache().get("numberByOrgType"))) {
                propertyChangedGetNumber("adminorgtype", changedArgs.getChangeSet()[0].getOldValue());
                getView().getPageCache().put("numberByOrgType", "1");
            }
        }
    }

    /**
     * 成立日期不为空时，同步到生效日期
     *
     * @param date
     */
    private void setEstablishmentDateToBsed(Date date) {
        if (date != null) {
            this.getModel().setValue("bsed", date);
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // Both controls are cast to BasedataEdit and get this plugin as their before-F7-select
        // listener.
        BasedataEdit orgtype = (BasedataEdit) this.getView().getControl(ORG_TYPE);
        orgtype.addBeforeF7SelectListener(this);

        BasedataEdit parent = (BasedataEdit) this.getView().getControl(PARENT);
        parent.addBeforeF7SelectListener(this);
    }

    /**
     * F7选前过滤，缓存行政组织的标准类型id
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "adminorgtype")) {
            if (getModel().getDataEntity().getDynamicObject("adminorgtype") != null) {
                Long orgTypeStd = this.getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                getPageCache().put("orgTypeStd", String.valueOf(orgTypeStd));
            }
        } else if (HRStringUtils.equals(fieldKey, PARENT)) {
            QFilter filter = new QFilter("isvirtualorg", "=", false);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    /**
     * For "select_orgtype", Yes clears the old type's fields and regenerates the number with the
     * old type id as a Long, which recycleNumber reloads as a base object. Any other answer
     * restores the old type, using null when the stored id is 0.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("select_orgtype")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                cleanAddOrgInfo();
                String orgTypeOldId = event.getCustomVaule();
                propertyChangedGetNumber("adminorgtype", Long.valueOf(orgTypeOldId));
            } else {
                // 将组织类型返回原来的属性
                Long orgTypeId = Long.valueOf(getPageCache().get("orgtypeOld"));
                getView().getPageCache().put("numberByOrgType", "0");
                this.getModel().setValue("adminorgtype", orgTypeId.equals(0L) ? null : orgTypeId);
            }
        } else if ("close_addbill".equals(event.getCallBackId()) && event.getResult() != MessageBoxResult.Cancel) {
            String codeRuleNumber = getView().getPageCache().get("codeRuleNumber");
            if (!StringUtils.isEmpty(codeRuleNumber)) {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    return;
                }
                String saveResult = getView().getPageCache().get("saveResult");
                if (!"true".equals(saveResult)) {
                    long orgId = org.getLong("id");
                    DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
                    CodeRuleServiceHelper.recycleNumber("haos_adminorghr", adminorgHrDy, String.valueOf(orgId), codeRuleNumber);

                }
            }
            getView().getPageCache().put("isclose", "true");
            this.getView().invokeOperation("close");
        }
    }

    /**
     * A failed operation returns early, while a null result is treated as success. After save or
     * save-and-new, the parent view learns whether the parent org changed and receives the row's
     * orgid, name and id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();

        String operateKey = eventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "saveandnew") || HRStringUtils.equals(operateKey, "save")) {
            String beforeParentOrgId = this.getView().getPageCache().get("beforeParentOrgId");
            String addOrgParentChange = "false";
            // 判断保存后上级组织是否变化
            DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject(PARENT);
            // With no parent org, neither "addOrgParentChange" nor "parentId" is written to the
            // parent cache.
            if (parentOrg != null) {
                String afterParentOrgId = parentOrg.getString("id");
                if (!HRStringUtils.equals(beforeParentOrgId, afterParentOrgId)) {
                    addOrgParentChange = "true";
                }
                // 缓存上级组织是否变化的标识
                parentPageCache.put("addOrgParentChange", addOrgParentChange);
                // 缓存上级组织id
                parentPageCache.put("parentId", afterParentOrgId);
            }
            // 向父页面返回最新id
            Map<String, String> map = new HashMap<>();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            map.put("orgId", dataEntity.getString("orgid"));
            map.put("name", dataEntity.getString("name"));
            map.put("id", dataEntity.getString("id"));
            // Marking the save keeps beforeClosed and the close confirmation from recycling a
            // number that is now stored.
            getView().getPageCache().put("saveResult", "true");
            this.getView().returnDataToParent(map);
        }
        // 上次操作为保存并新增
        if (HRStringUtils.equals(operateKey, "saveandnew")) {
            // The next add form reads this entry id in setLastTimeAddOrgInfo to pre-fill change
            // scene, reason and description.
            parentPageCache.put("lastTimeAddEntryId", String.valueOf(this.getModel().getDataEntity().getLong("id")));
        }
    }

    /**
     * 清空组织的信息
     */
    private void cleanAddOrgInfo() {
        String oldAdminOrgTypeStd = getPageCache().get("orgTypeStd");
        DynamicObject orgType = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
        Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
        if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1010L))) {
            if (!adminOrgTypeStd.equals(1020L)) {
                this.getModel().setValue("companytype", null);
                this.getModel().setValue("industrytype", null);
            }
            this.getModel().setValue("groupvision", null);
            this.getModel().setValue("groupmission", null);
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1020L))) {
            if (!adminOrgTypeStd.equals(1010L)) {
                this.getModel().setValue("companytype", null);
                this.getModel().setValue("industrytype", null);
            }
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1040L))) {
            this.getModel().setValue("departmenttype", null);
        }
        getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
        //展示组织所对应的信息
        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, getView());
    }

    /**
     * 通过上次新增的id，给组织部分字段带值
     */
    private void setLastTimeAddOrgInfo() {
        String orgIdStr = this.getView().getParentView().getPageCache().get("lastTimeAddEntryId");
        if (HRStringUtils.isEmpty(orgIdStr)) {
            return;
        }
        Long lastTimeAddEntryId = Long.valueOf(orgIdStr);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Only the three change fields are queried from homs_batchorgentity by the entry id.
        DynamicObject addOrgDy = billHelper.queryOne("changescene,changereason,changedescription", lastTimeAddEntryId);
        if (addOrgDy != null) {
            this.getModel().setValue("changescene", addOrgDy.getDynamicObject("changescene"));
            this.getModel().setValue("changereason", addOrgDy.getDynamicObject("changereason"));
            this.getModel().setValue("changedescription", addOrgDy.get("changedescription"));
        }
        // 用后清除缓存
        this.getView().getParentView().getPageCache().remove("lastTimeAddEntryId");
    }

    /**
     * 回收编码、修改参数、重新生成编码
     * 由组织类型、行政层级、组织职能、所属地域、上级组织、所属公司、城市、工作地点、公司类型、部门类型、安全级别、保密类型的变化触发
     * @param fieldKey
     * @param oldValue
     */
    private void propertyChangedGetNumber(String fieldKey, Object oldValue) {
        // The order matters. The existing number is recycled first, while the code-rule input can
        // still be rebuilt with the old value. Then the belonging company is recomputed, and then
        // a new number is drawn from the updated input.
        switch (fieldKey) {
            case ORG_TYPE:
            case "adminorglayer":
            case "adminorgfunction":
            case "companyarea":
            case PARENT:
            case "belongcompany":
            case "city":
            case "workplace":
            case "companytype":
            case "departmenttype":
            case "safelevel":
            case "safetype":
                // Field keys differ from code-rule parameter names for three fields: parentorg
                // becomes "parent", adminorgtype becomes "orgtype", and belongcompany becomes
                // "company". All other keys are used unchanged.
                if (HRStringUtils.equals(fieldKey, PARENT)) {
                    fieldKey = "parent";
                } else if (HRStringUtils.equals(fieldKey, ORG_TYPE)) {
                    // 组织既是字段又是参数，创建的时候无法进行识别
                    fieldKey = "orgtype";
                } else if (HRStringUtils.equals(fieldKey, "belongcompany")){
                    // 所属公司
                    fieldKey = "company";
                }
                String codeRuleNumber = getView().getPageCache().get("codeRuleNumber");
                if (!StringUtils.isEmpty(codeRuleNumber)) {
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    // Without an org, the method returns before recomputing the company or drawing
                    // a new number.
                    if (org == null) {
                        return;
                    }
                    long orgId = org.getLong("id");
                    // 所属公司字段可能增加了临时数据，现在临时数据已经不用了，需要回收
                    readTempBelongCompany();
                    // 回收存在的编码
                    this.recycleNumber(orgId, codeRuleNumber, Boolean.TRUE, fieldKey, oldValue);
                }
                // 生成所属公司
                setBelongCompany();
                // 重新生成编码
                DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
                setOrgNumber(adminorgHrDy);
                break;
            default:
                break;
        }
    }

    /**
     * 判断缓存中是否存在所属公司临时数据
     */
    private void readTempBelongCompany() {
        String belongCompanyStr = this.getView().getPageCache().get(CACHE_KEY_IS_BELONG_COMPANY_THIS_ORG);
        boolean isBelongCompanyThisOrg = Boolean.parseBoolean(belongCompanyStr);
        if (isBelongCompanyThisOrg) {
            // 所属公司为自身时，清空所属公司
            getModel().beginInit();
            getModel().setValue("belongcompany", null);
            getModel().endInit();
        }
    }

    /**
     * 回收编码，需要与setOrgNumber保持一致（回收所有参数都相同）
     * @param orgId
     * @param codeRuleNumber
     * @param paramsChg 是否改参数
     * @param numberParams 要改的字段
     * @param numberParamsOb 要赋新值的字段
     */
    private void recycleNumber(Long orgId, String codeRuleNumber, Boolean paramsChg, String numberParams, Object numberParamsOb) {
        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
        if (paramsChg) {
            // A Long old value for a base-data parameter, such as the type id from
            // confirmCallBack, is reloaded as an object of the same entity type. Old values that
            // arrive as objects from propertyChanged are set directly.
            if (adminorgHrDy.get(numberParams) instanceof DynamicObject && numberParamsOb instanceof Long) {
                // 字段为基础资料而传入的是Long类型的id，按基础资料重新加载
                String baseName = adminorgHrDy.getDynamicObject(numberParams).getDataEntityType().getName();
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(baseName);
                DynamicObject paramDy = hrBaseServiceHelper.loadSingle(numberParamsOb);
                adminorgHrDy.set(numberParams, paramDy);
            } else {
                adminorgHrDy.set(numberParams, numberParamsOb);
            }
        }
        String number = getModel().getDataEntity().getString("number");
        if (HRStringUtils.equals(number, codeRuleNumber)) {
            CodeRuleServiceHelper.recycleNumber("haos_adminorghr", adminorgHrDy, String.valueOf(orgId), codeRuleNumber);
        }
    }
}
