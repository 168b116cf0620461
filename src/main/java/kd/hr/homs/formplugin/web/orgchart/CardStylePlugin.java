/*
 * Backs an org-chart card style form by keeping its card-content rows, owning organisation,
 * applicable-organisation rows and colours in step with a custom control that draws and edits the
 * card layout. Data goes to the control as maps built from getCardconfig, getCardStyleFieldData
 * and setCardimensionInfo, all sent through setDataForCustomControl. Edits come back in
 * customEvent and are written into the card entry by dealWithCardDatas. A change of card dimension
 * may open a confirmation that clears the form, and the page cache carries the previous dimension
 * id from propertyChanged to confirmCallBack. Toolbar visibility and view status follow the
 * record's enable state and the modify, enable, disable and save operations.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.CardConfig;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;

/**
 * Also handles F7 lookups of the owning and applicable organisation fields, adding permission and
 * exclusion filters before the list opens.
 */
public class CardStylePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(CardStylePlugin.class);
    private static final String BELONGS_ADMINORG = "adminorg";
    private static final String APPLY_ADMINORG = "adminorgid";
    private static final String CARDCONTENTID = "cardcontentid";
    private static final String ORGENTRYENTITY = "orgentryentity";
    private static final String CARDENTRYENTITY = "cardentryentity";
    // 默认模板1、2、3
    private static final String TEMPLATE_ONE = "1001";
    private static final String TEMPLATE_TWO = "1002";
    private static final String TEMPLATE_THREE = "1003";
    /**
     * 由于小组和部门都是多基础资料，但是inital以后要把第一个行初始化出来，那就需要pagecache来判断
     */
    private static final String ORGTEAMTOENTRY = "orgteamtoentry";

    /**
     * Supplies the random offset added to the time value of every payload sent to the custom
     * control.
     */
    private SecureRandom ranGen = new SecureRandom();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断是关系的卡片样式还是成员的卡片样式
        String formId = e.getFormShowParameter().getFormId();

        // The caption depends on both status and form id. An ADDNEW open gets a fixed caption, an
        // EDIT open appends the stored name, and any other status keeps the caption it had.
        if (OperationStatus.ADDNEW == e.getFormShowParameter().getStatus()) {
            // 判断是成员的卡片样式还是关系的卡片样式
            if (HRStringUtils.equals(formId, "homs_position_cardstyle")) {
                e.getFormShowParameter().setCaption(ResManager.loadKDString("新增关系卡片样式", "CardStylePlugin_2", "odc-homs-formplugin", new Object[] {}));
            } else {
                e.getFormShowParameter().setCaption(ResManager.loadKDString("新增卡片样式", "CardStylePlugin_3", "odc-homs-formplugin", new Object[] {}));
            }
        } else if (OperationStatus.EDIT == e.getFormShowParameter().getStatus()) {
            // The name is read from homs_cardstyle by the primary key of the show parameter,
            // because the caption is set here in preOpenForm.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
            DynamicObject dy = helper.queryOne("name", ((BaseShowParameter) e.getSource()).getPkId());
            if (HRStringUtils.equals(formId, "homs_position_cardstyle")) {
                String message =
                    String.format(Locale.ROOT, ResManager.loadKDString("关系卡片样式-%s", "CardStylePlugin_11", "odc-homs-formplugin", new Object[] {}), dy.getString("name"));
                e.getFormShowParameter().setCaption(message);
            } else {
                String message =
                    String.format(Locale.ROOT, ResManager.loadKDString("卡片样式-%s", "CardStylePlugin_8", "odc-homs-formplugin", new Object[] {}), dy.getString("name"));
                e.getFormShowParameter().setCaption(message);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both organisation fields route their lookups to beforeFSelect handling in
        // beforeF7Select, and the org-entry toolbar routes clicks to itemClick. Without these
        // registrations neither the filters nor the add-organisation dialog would run.
        BasedataEdit fieldEdit = this.getView().getControl(BELONGS_ADMINORG);
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit adminorgscopeEdit = this.getView().getControl(APPLY_ADMINORG);
        adminorgscopeEdit.addBeforeF7SelectListener(this);
        Toolbar orgtoolbar = this.getView().getControl("orgadvcontoolbarap");
        orgtoolbar.addItemClickListener(this);
    }

    /**
     * 新建数据时初始化卡片样式模板
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An id of 0 marks a record that has not been saved. Only then does the control receive
        // the reset template payload, so a saved record keeps its stored layout.
        Long pkValue = (Long) this.getModel().getDataEntity().getLong("id");
        if (Long.valueOf(0).compareTo(pkValue) == 0) {
            setCardStyleTemplate();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
        // iscopy is a custom parameter of the show form, and null means the form was not opened as
        // a copy.
        Boolean iscopy = (Boolean) ((BaseView) e.getSource()).getFormShowParameter().getCustomParam("iscopy");

        // 新增状态时设置为1，其他为0
        if (Long.valueOf(0).compareTo(pkValue) == 0 && iscopy == null) {
            // The flag "1" lets propertyChanged put the first chosen owning organisation into an
            // empty org entry once. Copies and saved records get "0", so their rows are left
            // alone.
            getPageCache().put(ORGTEAMTOENTRY, "1");
        } else {
            getPageCache().put(ORGTEAMTOENTRY, "0");
        }

        // 复制
        if (this.isCopy(iscopy)) {
            // By this point isCopy has already sent the unlock payload. The copy's org numbers are
            // recomputed, and the method returns before the switch to view mode below.
            this.updateOrgEntryNumber();
            this.getModel().setDataChanged(false);
            return;
        }

        // 编辑
        if (pkValue > 0) {
            // 进去就预览
            this.getView().setStatus(OperationStatus.VIEW);
            // A saved record gets an Initialize payload with operate lock, the enabled card
            // configs of its dimension, and its card rows converted to CardStyleField.
            Map<String, Object> data = new HashMap<>();
            data.put("code", "200");
            data.put("type", "Initialize");
            data.put("operate", "lock");
            // 提供字段
            List<CardConfig> fields = getCardconfig();
            data.put("fields", fields);

            // 获取字段数据
            data.put("initevents", true);
            List<CardStyleField> list = getCardStyleFieldData();

            // With no card rows, the control receives only the locked view with fields and no
            // list. The method then returns before the data-changed reset at its end.
            if (list.isEmpty()) {
                setViewToCustomControl("lock");
                return;
            } else {
                data.put("list", list);
                setCardimensionInfo(data);
                setDataForCustomControl(data, null);
                this.updateOrgEntryNumber();
            }
        }
        // 解除修改状态
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置预置模板及启用、禁用状态下的按钮可见性
     */
    private void setStatus() {
        // Runs only for saved records, from afterBindData. Save is hidden, and the preset template
        // ids hide all three state buttons. Other records show disable when enable is "1" and show
        // enable otherwise, and a record that is not enabled also hides modify.
        String cardStyleId = getModel().getDataEntity(true).getString("id");
        getView().setVisible(false, "bar_save");
        List<String> defaultPositionCardStyleIds = Arrays.asList("1007", "1008", "1009", "1004", "1005", "1006");
        List<String> defaultOrgCardStyleIds = Arrays.asList(TEMPLATE_ONE, TEMPLATE_TWO, TEMPLATE_THREE);
        List<String> defaultProjectCardStyleIds = Arrays.asList("1004", "1005", "1006");
        if (defaultOrgCardStyleIds.contains(cardStyleId) || defaultPositionCardStyleIds.contains(cardStyleId) || defaultProjectCardStyleIds.contains(cardStyleId)) {
            getView().setVisible(false, "bar_disable", "bar_modify", "bar_enable");
        } else {
            if ("1".equals(getModel().getDataEntity(true).getString("enable"))) {
                getView().setVisible(true, "bar_disable");
                getView().setVisible(false, "bar_enable");
            } else {
                getView().setVisible(true, "bar_enable");
                getView().setVisible(false, "bar_disable", "bar_modify");
            }
        }
    }

    /**
     * 是否复制
     * 
     * @param iscopy
     * @return
     */
    private boolean isCopy(Boolean iscopy) {
        // Only Boolean.TRUE counts as a copy, and the dimension field is enabled so the copy can
        // switch dimension.
        if (iscopy != null && iscopy) {
            this.getView().setEnable(true, "carddimension");
            setDataToCustomControl();
            // 解除修改状态
            this.getModel().setDataChanged(false);
            return true;
        }
        return false;
    }

    /**
     * Builds the unlock variant of the Initialize payload. With no card rows it falls back to
     * setViewToCustomControl("unlock"), which still carries the dimension, template and colour
     * info.
     */
    private void setDataToCustomControl() {
        Map<String, Object> data = new HashMap<>();
        // 200是有结果， 400是无结果
        data.put("code", "200");
        data.put("type", "Initialize");
        data.put("operate", "unlock");

        // 提供字段
        List<CardConfig> fields = getCardconfig();
        data.put("fields", fields);

        // 获取字段数据
        List<CardStyleField> list = getCardStyleFieldData();
        if (list.isEmpty()) {
            setViewToCustomControl("unlock");
        } else {
            data.put("list", list);
            // JS事件需要在此之前初始化
            data.put("initevents", true);
            setCardimensionInfo(data);
            setDataForCustomControl(data, null);
        }
    }

    /**
     * 预览控件视图
     * 
     * @param operate
     */
    private void setViewToCustomControl(String operate) {
        // Sends a payload without type or list: only the code, the lock state and the fields.
        // Dimension, templates and colours are added only for unlock, so a locked view carries
        // none of them.
        Map<String, Object> data = new HashMap<>();
        // 200是有结果， 400是无结果
        data.put("code", "200");
        data.put("operate", operate);
        // 提供字段
        List<CardConfig> fields = getCardconfig();
        data.put("fields", fields);
        // 卡片维度
        if (HRStringUtils.equals("unlock", operate)) {
            setCardimensionInfo(data);
        }
        setDataForCustomControl(data, null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Rows whose key basedata is unset are removed from the card and org entries first. After
        // that, saved records get their toolbar state from setStatus.
        super.afterBindData(e);

        // 删除空行
        deleteBlankRow(CARDENTRYENTITY, CARDCONTENTID);
        deleteBlankRow(ORGENTRYENTITY, APPLY_ADMINORG);

        // 编辑状态
        Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
        if (pkValue > 0) {
            setStatus();
        }
    }

    /**
     * 根据entryentity 的信息获取CardStyleField的信息
     * 
     * @return
     */
    private List<CardStyleField> getCardStyleFieldData() {
        List<CardStyleField> list = new ArrayList<>();
        // The record-level contentadaptation flag becomes 1 or 0 and is passed with each row to
        // OrgChartServiceHelper.getCardStyleField. The list keeps entry order, and an empty entry
        // gives an empty list.
        int contentadaptation = getModel().getDataEntity(true).getBoolean("contentadaptation") ? 1 : 0;
        DynamicObjectCollection cardentryentity = getModel().getDataEntity(true).getDynamicObjectCollection(CARDENTRYENTITY);
        cardentryentity.stream().forEach(card -> {
            CardStyleField cardStyleField = OrgChartServiceHelper.getCardStyleField(contentadaptation, card);
            list.add(cardStyleField);
        });
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("carddimension".equals(name)) {
            // 清空并修改修改插入事件processCardDimention()
            // 点了确定返回true，所以确定事件要return
            if (processCardDimention(e, name)) {
                return;
            }
        } else if (HRStringUtils.equals(BELONGS_ADMINORG, name)) {
            // 多个组织变1个组织，要把这个组织插入空行(显式可见)
            String orgteamToEntry = getPageCache().get(ORGTEAMTOENTRY);
            // This runs only while the flag is "1", which beforeBindData sets for a new,
            // non-copied form. Choosing an owning organisation while the org entry is empty then
            // creates row 0 with that organisation and sets the flag to "0". After that, changing
            // the owning organisation no longer touches the entry.
            if (HRStringUtils.isNotEmpty(orgteamToEntry) && HRStringUtils.equals("1", orgteamToEntry)) {
                DynamicObject orgTeam = getModel().getDataEntity().getDynamicObject(BELONGS_ADMINORG);
                DynamicObjectCollection orgentryentity = (DynamicObjectCollection) getModel().getEntryEntity(ORGENTRYENTITY);
                if (!HRObjectUtils.isEmpty(orgTeam) && orgentryentity.size() == 0) {
                    getModel().createNewEntryRow(ORGENTRYENTITY);
                    getModel().setValue(APPLY_ADMINORG, orgTeam, 0);
                    getPageCache().put(ORGTEAMTOENTRY, "0");
                }
            }
        } else if (HRStringUtils.equals(APPLY_ADMINORG, name)) {
            IDataModel dataModel = getModel();
            // The number is derived for the current row of the org entry. A number longer than
            // four characters loses its first four, so "ABCD0012" gives "0012". A shorter number,
            // or an empty organisation, stores null.
            int orgEntryRowIndex = dataModel.getEntryCurrentRowIndex(ORGENTRYENTITY);
            DynamicObject org = (DynamicObject) dataModel.getValue(APPLY_ADMINORG, orgEntryRowIndex);
            String adminOrgNumber = null;
            if (!HRObjectUtils.isEmpty(org)) {
                String orgNumber = org.getString("number");
                if (HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4) {
                    adminOrgNumber = orgNumber.substring(4);
                }
            }
            dataModel.setValue("adminorgnumber", adminOrgNumber, orgEntryRowIndex);
        }
    }

    /**
     * Returns true when the change is fully handled here, either as the restore after Cancel or as
     * a dimension applied directly. Returns false when a confirmation was opened instead.
     */
    private boolean processCardDimention(PropertyChangedArgs e, String name) {
        ChangeData[] changeSet = e.getChangeSet();
        // 点击确认，返回第二次时
        String oldCarddimension = getPageCache().get("oldCarddimension");
        // A cached old id means this change is the restore done by confirmCallBack after Cancel.
        // When the new id matches, the cache entry is consumed so the restore opens no second
        // dialog.
        if (oldCarddimension != null) {
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            String id = newValue.getString("id");
            if (oldCarddimension.equals(id)) {
                // 此时移除cache中的内容
                getPageCache().remove("oldCarddimension");
                return true;
            }
        }
        // 将oldValue为null的情况过滤，  卡片且组织以及归属范围为空即为新增
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // True when the card entry, the owning organisation and the org entry are all empty. In
        // that case nothing would be lost, and the new dimension is applied without asking.
        Boolean ifShowConfirm = dataEntity.getDynamicObjectCollection(CARDENTRYENTITY).isEmpty() && dataEntity.getDynamicObject(BELONGS_ADMINORG) == null
            && dataEntity.getDynamicObjectCollection(ORGENTRYENTITY).isEmpty();
        // A first choice, with no old value, also skips the dialog. Otherwise the old id is cached
        // before showConfirm because confirmCallBack needs it to restore the field on Cancel.
        // Until then the model already holds the new dimension.
        if (changeSet[0].getOldValue() != null && !ifShowConfirm) {
            if ("carddimension".equals(name)) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_cardcontent", this);
                getPageCache().put("oldCarddimension", ((DynamicObject) changeSet[0].getOldValue()).getString("id"));
                // 确认点击后设置为新维度
                getView().showConfirm(
                    ResManager.loadKDString("若更换卡片维度, 已选择的字段将被清空, 请确认是否继续", "CardStylePlugin_1", "odc-homs-formplugin", new Object[] {}),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            return false;
        }

        // 根据卡片维度填充信息
        chageCardDimension();
        return true;
    }

    /**
     * Sends the same reset payload as chageCardDimension plus initevents. It is used only for a
     * new, unsaved record from afterCreateNewData.
     */
    private void setCardStyleTemplate() {
        Map<String, Object> data = new HashMap<>();
        data.put("reset", Boolean.TRUE);
        data.put("code", "200");
        // 提供字段
        List<CardConfig> fields = getCardconfig();
        data.put("fields", fields);
        data.put("operate", "cardcontentid");
        // JS事件需要在此之前初始化
        data.put("initevents", true);
        // 填充卡片维度信息
        setCardimensionInfo(data);
        // 给控件赋值
        setDataForCustomControl(data, null);
    }

    /**
     * Adds nothing when no dimension is chosen. For a chosen dimension it adds the dimension's id
     * and name, the preset templates for that id, and three colours. Ids other than the three
     * listed get an empty template map.
     */
    private void setCardimensionInfo(Map<String, Object> data) {
        DynamicObject cardDimension = this.getModel().getDataEntity().getDynamicObject("carddimension");
        if (!HRObjectUtils.isEmpty(cardDimension)) {
            Map<String, Object> cardDimensionMap = new HashMap<>();
            cardDimensionMap.put("carddimensionid", cardDimension.getLong("id"));
            cardDimensionMap.put("carddimensionname", cardDimension.getString("name"));
            Map<String, CardStyle> templateMap = new HashMap<>();
            // 组织卡片维度获取对应模板
            if (HRStringUtils.equals("1010", cardDimension.getString("id"))) {
                templateMap = OrgChartServiceHelper.toCardStyle(Arrays.asList(TEMPLATE_ONE, TEMPLATE_TWO, TEMPLATE_THREE));
            }
            // 项目卡片维度获取对应模板
            else if (HRStringUtils.equals("1020", cardDimension.getString("id"))) {
                templateMap = OrgChartServiceHelper.toCardStyle(Arrays.asList("1004", "1005", "1006"));
            } else if (HRStringUtils.equals("1110", cardDimension.getString("id"))) {
                templateMap = OrgChartServiceHelper.toCardStyle(Arrays.asList("1007", "1008"));
            }
            data.put("template", templateMap);

            // 根据卡片维度加载默认的三个颜色
            JSONObject originalDefaultColor = OrgChartServiceHelper.CARDDIMENSION_ID_DEFAULT_COLOR.get(cardDimension.getString("id"));
            JSONObject defaultColor = new JSONObject();
            // 卡片样式中有值则使用该值，没有则使用默认颜色
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (StringUtils.isEmpty(dataEntity.getString("backgroundcolor"))) {
                defaultColor.put("backgroundcolor", originalDefaultColor.get("backgroundcolor"));
            } else {
                defaultColor.put("backgroundcolor", dataEntity.getString("backgroundcolor"));
            }
            if (StringUtils.isEmpty(dataEntity.getString("bordercolor"))) {
                defaultColor.put("bordercolor", originalDefaultColor.get("bordercolor"));
            } else {
                defaultColor.put("bordercolor", dataEntity.getString("bordercolor"));
            }
            if (StringUtils.isEmpty(dataEntity.getString("topbordercolor"))) {
                defaultColor.put("topbordercolor", originalDefaultColor.get("topbordercolor"));
            } else {
                defaultColor.put("topbordercolor", dataEntity.getString("topbordercolor"));
            }
            data.put("defaultColor", defaultColor);
            data.put("carddimension", cardDimensionMap);
        }
    }

    /**
     * 卡片维度变更
     */
    private void chageCardDimension() {
        // Sends reset with the fields and dimension info but no list of card rows. This is used
        // after a dimension is applied directly or after the clearing confirmed in
        // confirmCallBack.
        Map<String, Object> data = new HashMap<>();
        data.put("reset", Boolean.TRUE);
        data.put("code", "200");
        // 提供字段
        List<CardConfig> fields = getCardconfig();
        data.put("fields", fields);
        data.put("operate", "cardcontentid");

        // 填充卡片维度信息
        setCardimensionInfo(data);
        // 给控件赋值
        setDataForCustomControl(data, null);

    }

    /**
     * Returns every row index of a table with rowCount rows, so deleteEntryRows clears the whole
     * entry. For example, 3 gives {0, 1, 2}, and 0 gives an empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * 删除空行
     * 
     * @param entryentity
     * @param keyproperty
     */
    private void deleteBlankRow(String entryentity, String keyproperty) {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(entryentity);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryentity);

        // 删除空行
        if (CollectionUtils.isEmpty(dynamicObjectCollection) && entryCurrentRowIndex > 0) {
            getModel().deleteEntryRow(entryentity, entryCurrentRowIndex);
        } else {
            // 倒序删除，避免删除后行号前移导致漏删
            for (int index = dynamicObjectCollection.size() - 1; index >= 0; index--) {
                DynamicObject dy = dynamicObjectCollection.get(index);
                // A row counts as blank when its key basedata is null or has id 0. With rows [A,
                // blank, B, blank], the loop removes index 3 and then index 1, leaving A and B.
                if (dy.getDynamicObject(keyproperty) == null || dy.getLong(keyproperty + ".id") == 0) {
                    getModel().deleteEntryRow(entryentity, index);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both branches switch the lookup to the bos_listf7 list form and add the permission
        // filter for the current dimension. Only the owning organisation is blocked when no
        // dimension is chosen. Only the applicable organisation also excludes organisations
        // already in the org entry.
        String key = beforeF7SelectEvent.getProperty().getName();
        long carddimensionId = this.getModel().getDataEntity().getLong("carddimension.id");
        ChartHelper helper = new ChartHelper();
        if (BELONGS_ADMINORG.equals(key)) {
            // 没有选中卡片维度，无法点开
            if (carddimensionId == 0) {
                showMessage(beforeF7SelectEvent);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            // 过滤出卡片控制范围内的组织
            beforeF7SelectEvent.getCustomQFilters().add(helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter()));
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所属组织", "CardStylePlugin_6", "odc-homs-formplugin", new Object[] {}));
        } else if (APPLY_ADMINORG.equals(key)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin", new Object[] {}));
            // 过滤组织控制范围内的组织
            QFilter permFilter = helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter());
            QFilter orgIdFilter = getAlreadyChooseOrg();
            beforeF7SelectEvent.getCustomQFilters().add(permFilter);
            beforeF7SelectEvent.getCustomQFilters().add(orgIdFilter);
        }
    }

    private void showMessage(BeforeF7SelectEvent beforeF7SelectEvent) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择卡片维度。", "CardStylePlugin_10", "odc-homs-formplugin", new Object[] {}));
        // Cancelling the event stops the lookup from opening once the tip is shown.
        beforeF7SelectEvent.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // On save, the card-content basedata of each card row is copied into the
            // multi-basedata field displayfield, which is rebuilt in row order. A form with no
            // card rows is refused with a tip instead.
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(CARDENTRYENTITY);
            DynamicObjectType dynamicObjectType = getModel().getDataEntity(true).getDynamicObjectCollection("displayfield").getDynamicObjectType();
            // set进displayfield的值，需要由pkid将id和basedataid一起放入。
            DynamicObjectCollection displayfield = new DynamicObjectCollection();
            dynamicObjectCollection.forEach(dy -> {
                DynamicObject cardcontentness = new DynamicObject(dynamicObjectType);
                cardcontentness.set("pkid", dy.getLong("cardcontentid.id"));
                cardcontentness.set("fbasedataid", dy.getDynamicObject("cardcontentid"));
                cardcontentness.set("fbasedataid_id", dy.getLong("cardcontentid.id"));
                displayfield.add(cardcontentness);
            });
            if (!displayfield.isEmpty()) {
                getModel().setValue("displayfield", displayfield);
            } else {
                // 卡片内容字段必录，当前dynamicCollection为空，则为没填卡片内容字段
                this.getView().showTipNotification(ResManager.loadKDString("卡片内容不能为空，请修改。", "CardStylePlugin_9", "odc-homs-formplugin", new Object[] {}));
                args.setCancel(true);
            }

        } else if ("modify".equals(operateKey)) {
            // Modify is blocked when any chart style entry refers to this card style;
            // validateCardStyleIsUsing shows the error itself.
            boolean isUsing = validateCardStyleIsUsing();
            if (isUsing) {
                args.setCancel(true);
            }
        }

        // 修改权限管控
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "modify".equals(operateKey)) {
            // Disable, enable and modify also need permission on the record's owning organisation
            // under its dimension. A modify can be cancelled by both this check and the usage
            // check, each showing its own message.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (!ChartHelper.checkOrgTeamPerm(dataEntity, this.getView().getFormShowParameter(), "carddimension", "adminorg")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("%s：无数据的所属组织权限，请联系管理员。", "OrgChartStyleEditPlugin_8",
                    "odc-homs-formplugin", new Object[] {this.getModel().getDataEntity().getString("number")}));
            }
        }
    }

    /**
     * 点击新增适用组织按钮，弹出组织选择列表
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only tb_neworgentry is handled. It requires a chosen dimension, then opens a modal
        // multi-select list of enabled organisations that are within permission and not yet in the
        // org entry. The selection returns through closedCallBack under showOrgCallbackId.
        if ("tb_neworgentry".equals(itemKey)) {
            long carddimensionId = this.getModel().getDataEntity().getLong("carddimension.id");
            // 没有选中卡片维度，无法点开
            if (carddimensionId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择卡片维度。", "CardStylePlugin_10", "odc-homs-formplugin", new Object[] {}));
                return;
            }
            ChartHelper helper = new ChartHelper();
            // 过滤出卡片维度范围内的组织
            QFilter permFilter = helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter());
            // 排除已经选择的组织
            QFilter idFilter = getAlreadyChooseOrg();
            List<QFilter> filters = new ArrayList<>();
            filters.add(permFilter);
            filters.add(idFilter);
            // 只显示启用的组织
            filters.add(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = getF7ListShowParameter("haos_adminorgteam", "bos_listf7", filters, "showOrgCallbackId");
            this.getView().showForm(listShowParameter);
        }
    }

    private QFilter getAlreadyChooseOrg() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTRYENTITY);
        // Collects the organisation ids of all org rows. The "not in" filter built from them keeps
        // an organisation from being offered again once it is in the entry.
        List<Long> ids = dynamicObjectCollection.stream().map(dy -> dy.getLong("adminorgid.id")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "not in", ids);
        return idFilter;
    }

    /**
     * Builds a modal 900×600 px lookup list with multi-select and the rights check on. The filters
     * are applied only when the list is non-empty, and callBackId links the closing of the dialog
     * to closedCallBack.
     */
    private ListShowParameter getF7ListShowParameter(String billFormId, String formId, List<QFilter> filters, String callBackId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(formId);
        // 设置弹窗大小
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        // 必要
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 必要属性
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin", new Object[] {}));
        if (filters != null && !filters.isEmpty()) {
            listShowParameter.getListFilterParameter().setQFilters(filters);
        }
        listShowParameter.setHasRight(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        return listShowParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the organisation picker's callback is handled; other action ids are ignored.
        switch (actionId) {
            case "showOrgCallbackId":
                fillEntryentity(closedCallBackEvent, APPLY_ADMINORG, ORGENTRYENTITY);
                break;
            default:
                break;
        }
    }

    /**
     * 填充EntryEntity
     * 
     * @param closedCallBackEvent
     */
    private void fillEntryentity(ClosedCallBackEvent closedCallBackEvent, String fieldkey, String entryentity) {
        // Nothing happens when the dialog closes without a selection (null return data). Each
        // selected row becomes a new org row. Its adminorgnumber is set in the same setter with
        // the rule used in propertyChanged, dropping the first four characters of a longer number.
        if (closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            listSelectedRows.forEach(selectedRow -> {
                vs.addField(fieldkey, selectedRow.getPrimaryKeyValue());
                String orgNumber = selectedRow.getNumber();
                vs.addField("adminorgnumber", HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null);
            });
            // The rows are created in one batch between beginInit and endInit, and the entry view
            // is refreshed explicitly afterwards.
            model.batchCreateNewEntryRow(entryentity, vs);
            model.endInit();
            this.getView().updateView(entryentity);
            // Once rows have been added this way, choosing an owning organisation no longer seeds
            // the org entry.
            this.getPageCache().put(ORGTEAMTOENTRY, "0");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Handles the dialog opened by processCardDimention. On Yes it clears the card rows, the
        // owning organisation, the org rows and the colours. It then sends a reset payload for the
        // new dimension and drops the cached old id.
        if (event.getCallBackId().equals("del_cardcontent")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                IDataModel model = this.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                int size = dataEntity.getDynamicObjectCollection(CARDENTRYENTITY).size();
                // 清空卡片内容、组织和颜色
                model.deleteEntryRows(CARDENTRYENTITY, getIntArray(size));
                model.setValue(BELONGS_ADMINORG, null);
                model.deleteEntryRows(ORGENTRYENTITY, getIntArray(dataEntity.getDynamicObjectCollection(ORGENTRYENTITY).size()));
                model.setValue("backgroundcolor", null);
                model.setValue("bordercolor", null);
                model.setValue("topbordercolor", null);
                this.chageCardDimension();
                getPageCache().put("isHadContent", "0");
                getPageCache().remove("oldCarddimension");
                this.getView().updateView(CARDENTRYENTITY);
            } else {
                // On Cancel the previous dimension is restored by its cached id. That setValue
                // fires propertyChanged again, where the cached id is matched and consumed without
                // opening a new dialog.
                String oldCarddimension = getPageCache().get("oldCarddimension");
                ((BaseView) event.getSource()).getFormShowParameter().setCustomParam("carddimensionIsChanged", Boolean.FALSE);
                getModel().setValue("carddimension", oldCarddimension);
            }
        }
    }

    /**
     * 获取当前卡片维度下启用的卡片配置，按index排序
     *
     * @return
     */
    private List<CardConfig> getCardconfig() {
        // Returns the enabled card configs of the current dimension, sorted by index ascending.
        // With no dimension chosen the filter uses id 0, and no match gives an empty list.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
        long carddimensionid = this.getModel().getDataEntity(true).getLong("carddimension.id");
        QFilter carddimensionFilter = new QFilter("carddimension", "=", carddimensionid);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects =
            helper.queryOriginalArray("id,name,number,carddimension.name,index,sampledate", new QFilter[] {carddimensionFilter, enableFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(dynamicObjects).map(dy -> {
            CardConfig cardConfig = new CardConfig();
            cardConfig.setId(dy.getString("id"));
            cardConfig.setName(dy.getString("name"));
            cardConfig.setIndex(dy.getInt("index"));
            cardConfig.setCarddimensionName(dy.getString("carddimension.name"));
            String sampledate = dy.getString("sampledate");
            if (!StringUtils.isEmpty(sampledate)) {
                // Only the text before the first "!" is kept as the sample, so "a!b" gives "a". A
                // value without "!" is kept whole.
                String[] sampledates = sampledate.split("!");
                cardConfig.setSampledate(sampledates[0]);
            }
            return cardConfig;
        }).sorted(Comparator.comparingInt(CardConfig::getIndex)).collect(Collectors.toList());
    }

    /**
     * 向自定义控件发送信息
     * 
     * @param data
     * @param errorMsg
     */
    private void setDataForCustomControl(Map<String, Object> data, String errorMsg) {
        // Every payload to the control passes through here and is stamped with a time value before
        // setData. The offset nextInt(900) + 100 ranges from 100 to 999, so a clock of 1000 gives
        // a time between 1100 and 1999.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        if (!StringUtils.isEmpty(errorMsg)) {
            data.put("errorMessage", "");
        }
        // 附加带随机偏移的时间戳
        data.put("time", System.currentTimeMillis() + (ranGen.nextInt(900) + 100));
        customcontrol.setData(data);
    }

    /**
     * 接受自定义控件的消息
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        // The control reports three events. Save carries the edited layout. Edit with "1" disables
        // the dimension field and the save button, and any other value enables both. isHadContent
        // is only stored in the page cache.
        String eventName = customEventArgs.getEventName();
        switch (eventName) {
            case "save":
                // After a save from the control, the dimension field and the save button are
                // enabled again.
                this.getView().setEnable(true, "carddimension");
                dealWithCardDatas(customEventArgs);
                this.getView().setEnable(Boolean.TRUE, "bar_save");
                break;
            case "edit":
                String edit = customEventArgs.getEventArgs();
                getPageCache().put("edit", edit);
                if ("1".equals(edit)) {
                    this.getView().setEnable(false, "carddimension");
                    // 控制保存按钮
                    this.getView().setEnable(false, "bar_save");
                } else {
                    this.getView().setEnable(true, "carddimension");
                    // 控制保存按钮
                    this.getView().setEnable(true, "bar_save");
                }

                break;
            case "isHadContent":
                String isHadContent = customEventArgs.getEventArgs();
                getPageCache().put("isHadContent", isHadContent);
                break;
            default:
                break;
        }
    }

    private void dealWithCardDatas(CustomEventArgs customEventArgs) {
        // 进入新增的方法后获取数据
        String returnData = customEventArgs.getEventArgs();
        // 给entryCardcontent赋值。
        if (HRStringUtils.isNotEmpty(returnData)) {
            // The control's JSON holds a color map and a content array. Each colour key missing
            // from the map falls back to the dimension's default, while a key that is present with
            // a null value stores null.
            HashMap<String, Object> returnMap = JSONObject.parseObject(returnData, new TypeReference<HashMap<String, Object>>() {
            });
            Map<String, String> color = (Map<String, String>) returnMap.get("color");
            IDataModel dataModel = this.getModel();
            // 给颜色赋值的时候判断是不是默认值
            String cardDimensionId = dataModel.getDataEntity(true).getString("carddimension.id");
            JSONObject defaultColor = OrgChartServiceHelper.CARDDIMENSION_ID_DEFAULT_COLOR.get(cardDimensionId);
            dataModel.setValue("backgroundcolor", color.getOrDefault("backgroundcolor", defaultColor.getString("backgroundcolor")));
            dataModel.setValue("bordercolor", color.getOrDefault("bordercolor", defaultColor.getString("bordercolor")));
            dataModel.setValue("topbordercolor", color.getOrDefault("topbordercolor", defaultColor.getString("topbordercolor")));
            this.getView().updateView("backgroundcolor");
            this.getView().updateView("bordercolor");
            this.getView().updateView("topbordercolor");
            List<CardStyleField> list = ((JSONArray) returnMap.get("content")).toJavaList(CardStyleField.class);

            // An empty content list leaves the existing card rows untouched. Otherwise all rows
            // are deleted and replaced by the control's list, in its order.
            if (list != null && list.size() > 0) {
                // 此时获取list里的值进行赋值。
                int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(CARDENTRYENTITY).size();
                // 清空卡片内容
                this.getModel().deleteEntryRows(CARDENTRYENTITY, getIntArray(size));
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                TableValueSetter vs = new TableValueSetter();
                list.stream().forEach(cardStyleFieldData -> {
                    vs.addField("cardcontentid", cardStyleFieldData.getCardcontentid());
                    // The before and after texts are stored only as the Simplified Chinese value
                    // of a new LocaleString. The control's data sets no other language of these
                    // fields.
                    ILocaleString beforeContent = new LocaleString();
                    beforeContent.setLocaleValue_zh_CN(cardStyleFieldData.getBeforecontent());
                    ILocaleString afterContent = new LocaleString();
                    afterContent.setLocaleValue_zh_CN(cardStyleFieldData.getAftercontent());
                    vs.addField("beforecontent", beforeContent);
                    vs.addField("aftercontent", afterContent);
                    vs.addField("rows", cardStyleFieldData.getRows());
                    vs.addField("wordsize", cardStyleFieldData.getWordsize());
                    vs.addField("bold", cardStyleFieldData.getBold());
                    vs.addField("xcoordinate", cardStyleFieldData.getXcoordinate());
                    vs.addField("ycoordinate", cardStyleFieldData.getYcoordinate());
                    vs.addField("wide", cardStyleFieldData.getWide());
                    vs.addField("high", cardStyleFieldData.getHigh());
                    vs.addField("fontjustification", cardStyleFieldData.getFontjustification());
                });
                // All card rows are created in one batch. Afterwards contentadaptation is set from
                // the first item, so the list is treated as sharing one value for it.
                model.batchCreateNewEntryRow(CARDENTRYENTITY, vs);
                model.endInit();
                // 设置内容自适应
                this.getModel().setValue("contentadaptation", list.get(0).getContentadaptation());
                this.getView().updateView(CARDENTRYENTITY);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // Modify on preset data drops back to view mode and locks the control. Otherwise the state
        // buttons are hidden, save is shown and the control is unlocked for editing.
        switch (operateKey) {
            case "modify":
                boolean isSysPreset = getModel().getDataEntity(true).getBoolean("issyspreset");
                // 判断是系统预设，只读不能修改
                if (isSysPreset) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().showErrorNotification(ResManager.loadKDString("预置数据不能修改。", "CardStylePlugin_4", "odc-homs-formplugin", new Object[] {}));
                    setViewToCustomControl("lock");
                } else {
                    this.getView().setVisible(false, "bar_enable", "bar_disable", "bar_modify");
                    // 控制保存按钮
                    this.getView().setVisible(true, "bar_save");
                    setViewToCustomControl("unlock");
                }
                break;
            case "enable":
                this.getView().setVisible(false, "bar_enable");
                this.getView().setVisible(true, "bar_disable", "bar_modify");
                this.getView().setStatus(OperationStatus.VIEW);
                setViewToCustomControl("lock");
                this.getView().updateView();
                break;
            // Unlike enable, disable checks the operation result and changes buttons and status
            // only when the operation succeeded.
            case "disable":
                if (afterDoOperationEventArgs.getOperationResult() != null) {
                    boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
                    if (success) {
                        this.getView().setVisible(false, "bar_disable", "bar_modify");
                        this.getView().setVisible(true, "bar_enable");
                        this.getView().setStatus(OperationStatus.VIEW);
                        setViewToCustomControl("lock");
                    }
                }
                break;
            case "deleteentryorg":
            case "save":
                // After save or deleteentryorg, the view status is reset to the status the form
                // was opened with, and that status is logged.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                LOG.info("deleteentryorg" + status.toString());
                this.getView().setStatus(status);
                break;
            default:
                break;
        }
    }

    /**
     * 判断该卡片样式是否有被使用
     *
     * @return boolean
     */
    private boolean validateCardStyleIsUsing() {
        // Any row in t_homs_chartstyleentry on route haos with this card style id counts as a use.
        // The id is passed as a bound parameter, and try-with-resources closes the DataSet.
        long cardid = this.getModel().getDataEntity(true).getLong("id");

        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid = ? ");
        boolean isUsing;
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry", new DBRoute("haos"), selectSql.toString(), new Long[] {cardid})) {
            isUsing = !rs.isEmpty();
        }
        if (isUsing) {
            String message =
                ResManager.loadKDString("该卡片样式已被结构图样式引用，不能修改卡片样式。", "CardStylePlugin_5", "odc-homs-formplugin", new Object[] {});
            this.getView().showErrorNotification(message);
        }
        return isUsing;
    }

    /**
     * 根据adminorgid设置adminorgnumber
     */
    private void updateOrgEntryNumber() {
        // Recomputes adminorgnumber for every org row from adminorgid.number, using the same
        // four-character rule. The work runs inside beginInit and endInit, and the entry is
        // refreshed once at the end. An empty entry is left as it is.
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTRYENTITY);
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.getModel().beginInit();
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject entryDy = dynamicObjectCollection.get(i);
                // 组织number解析
                String orgNumber = entryDy.getString("adminorgid.number");
                String adminOrgNumber = null;
                if (HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4) {
                    adminOrgNumber = orgNumber.substring(4);
                }
                getModel().setValue("adminorgnumber", adminOrgNumber, i);
            }
            getModel().endInit();
            getView().updateView(ORGENTRYENTITY);
        }
    }
}
