/*
 * Form plugin for the position bill edit page. It uses the opener's custom parameters
 * (operationStatus, skiporigin, showfuture, fromRevise, hasPositionBill) to choose which panels,
 * buttons and anchor items are shown. When hasPositionBill is "false", it fills a new bill from an
 * existing position. beforeDoOperation locks the position for modify, property change and report
 * change, and checks saves; afterDoOperation reshapes the view for the chosen change or refreshes
 * the parent; pageRelease unlocks and recycles an unused code-rule number. State shared between
 * requests lives in the page cache: changetype, isNew, isMutex, modifier, positiontpl_invisible
 * and the JSON recycle map. Property changes cascade from the administrative org to location, org,
 * numbering and the position template, and a chosen template copies its fields in and locks or
 * unlocks them.
 */
package kd.hr.homs.formplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.homs.business.service.position.IPositionValidateService;
import kd.hr.homs.business.service.position.PositionValidateServiceImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplFieldRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.service.utils.PositionFieldValueConverter;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

/**
 * 岗位单据编辑界面插件
 */
public class PositionBillEdit extends HRCoreBaseBillEdit implements UploadListener {

    /**
     * Used only for the start marker in setPositionTplFiledEnalbe and for the history-date parse
     * error in afterLoadDataDeal.
     */
    private static final Log logger = LogFactory.getLog(PositionBillEdit.class);

    /**
     * Key of the change-info panel; it is also the key of the first anchor item, so the anchor and
     * the panel stay tied together.
     */
    private static final String CHANGEINFO_FLEXPANELAP = "changeinfoflexpanelap";
    /**
     * The anchor control is filled by initAnchor during binding and property-change setup, and
     * hidden entirely during report change.
     */
    private static final String anchor_controlap = "anchorcontrolap";

    private static final String BAR_PRINT = "bar_print";

    /**
     * Working copy of the recycled number and its org; getRecycleCache never reads this field,
     * only the JSON copy that setRecycleCache writes to the page cache under CACHE_KEY_RECYCLEMAP.
     */
    private Map<String, Object> recycleMap;

    private static final String CACHE_KEY_RECYCLEMAP = "recycleMap";

    /**
     * Template fields copied in addition to those listed by PositionTplFieldRepository;
     * changePositionTpl always sets them last and in this order, so orgdesignbu is written before
     * job and job before the low/high level and grade fields.
     */
    private static final List<String> POSITIONTPL_FILED_KEYS = Arrays.asList("orgdesignbu", "jobscm", "job", "lowjoblevel", "highjoblevel", "lowjobgrade", "highjobgrade");
    /**
     * Range fields never copied or cleared from a template; changePositionTpl rebuilds them from
     * the copied low/high level and grade through JobLevelGradeRangeUtil.setFieldRange instead.
     */
    private static final List<String> EXINCLUDE_POSITIONTPL_FILED_KEYS = Arrays.asList("joblevelrange", "jobgraderange");

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The pre-open event's source is the show parameter of the form about to open, so a custom
        // parameter set here can be read by every later hook through getFormShowParameter.
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCustomParam("hbss_entitytype_id", "1021"); // business status entity Id
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Clicks on the two range fields reach click(), which hands them to
        // JobLevelGradeRangeUtil; the attachment panel reports uploads back to this plugin.
        this.addClickListeners(new String[]{"joblevelrange", "jobgraderange"});
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 新增数据时，初始化模型数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String hasPositionBill = (String) formShowParameter.getCustomParam("hasPositionBill");
        // Only the literal string "false" triggers loading; null or any other value leaves the
        // blank new bill. The modifier is cached after loading so recoverDataModifier can put it
        // back when a later operation fails.
        if (hasPositionBill != null && hasPositionBill.equals("false")) {
            beforeBindDataInitData(this.getModel(), formShowParameter);
            //缓存修改人，操作失败时用于恢复
            putDataToPageCache(this.getModel());
            reNameSubPageCaption();
        }
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // Loaded bills get the same caption and currentObjectPKId setup as bills created from a
        // position.
        reNameSubPageCaption();
    }

    /**
     * Builds the tab caption as name（number）-adminorg name（adminorg number）, e.g.
     * "Lead（P01）-Sales（D1）". It also sets currentObjectPKId, which doMutex, pageRelease and
     * getCurrentBoDatastatus all read, so it has to run before any of them.
     */
    private void reNameSubPageCaption() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 设置页签标题
        String message = MessageFormat.format(ResManager.loadKDString("{0}（{1}）-{2}（{3}）", "PositionBillEdit_10", "odc-homs-formplugin"), dataEntity.getString("name"), dataEntity.getString("number"), dataEntity.getString("adminorg.name"), dataEntity.getString("adminorg.number"));
        this.getView().getFormShowParameter().setCustomParam("caption", message);
        // currentObjectPKId starts as the passed position id; for showHistory it is replaced
        // below.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("position");
        this.getView().getFormShowParameter().setCustomParam("currentObjectPKId", id);
        String operation = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        if (HRStringUtils.equals("showHistory", operation)) {
            Map<String, String> map = new HashMap<>();
            map.put("searchdate", (String) this.getView().getFormShowParameter().getCustomParam("historyDate"));
            this.getView().getFormShowParameter().setCustomParam("customvariables", map);
            // In history view the passed id is resolved to its boid, and the searchdate variable
            // carries the history date. Long.parseLong throws when the position parameter is
            // missing or not numeric; if no row is found, the passed id is kept.
            DynamicObject position = PositionQueryRepository.getInstance().queryBoIdById(Long.parseLong(id));
            if (Objects.nonNull(position)) {
                this.getView().getFormShowParameter().setCustomParam("currentObjectPKId", position.getString("boid"));
            }
        }
    }

    /**
     * 加载页面数据前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The hover tip for the parent field is attached before any early return, so revised bills
        // get it too.
        setTips();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject adminorg = dataEntity.getDynamicObject("adminorg");
        // Whether the template field is visible depends on the administrative org and its org's
        // parameters; without an administrative org it is simply hidden.
        if (adminorg != null) {
            setPositionTplVisable(adminorg.getLong("id"), adminorg.getLong("org.id"));
        } else {
            getView().setVisible(Boolean.FALSE, "positiontpl");
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String fromRevise = (String) formShowParameter.getCustomParam("fromRevise");
        // Revise-opened bills stop here: panels keep their designed visibility, the change
        // description is not cleared, collaboration rows are not loaded and no anchor items are
        // added.
        if (fromRevise != null && fromRevise.equals("true")) {
            return;
        }
        // These start hidden, and the origin and status branches below show them again where they
        // apply.
        this.getView().setVisible(Boolean.FALSE, "attachmentpanel", "future_modify", "future_save");
        // Runs before the status branches so the collaboration rows exist and the change
        // description is cleared before the view is shaped.
        afterLoadDataDeal();
        OperationStatus operationStatus = formShowParameter.getStatus();
        String operation = (String) formShowParameter.getCustomParam("operationStatus");
        if (StringUtils.equals("readOnly", operation)) {
            beforeBindDataRealOnly(dataEntity);
        }
        if (StringUtils.equals("new", operation)) {
            beforeBindDataNew(formShowParameter);
        }
        // Each check below reads the same parameters independently, so for the right container a
        // later branch wins: showfuture hides it even in history view.
        if (HRStringUtils.equals("showHistory", operation)) {// 查看历史
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelrightcontainer"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"changeinfoflexpanelap", "bar_print"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelrightcontainer"});
        }
        String skiporigin = (String) formShowParameter.getCustomParam("skiporigin");
        // Opened from a change record: printing is hidden but attachments are shown; initAnchor
        // adds the attachment anchor for the same origin.
        if (HRStringUtils.equals("homs_positionchangerecord", skiporigin)) {
            this.getView().setVisible(Boolean.FALSE, "bar_print");
            this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
        }
        String showFuture = (String) formShowParameter.getCustomParam("showfuture");
        if (StringUtils.equals("true", showFuture)) {
            // 展示待生效版本的修改入口
            this.getView().setVisible(Boolean.TRUE, "future_modify");
            this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        }
        // The anchor list is chosen from the platform status name, so only ADDNEW yields the full
        // list here; "changeProperty" comes only from afterDoOperationForPropertyChange.
        AnchorControl anchorCtl = (AnchorControl) this.getControl(anchor_controlap);
        initAnchor(anchorCtl, operationStatus.name());
    }

    /**
     * 表单模型数据与数据实体的数据绑定完成后触发。
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 岗位编号
        if (codeRuleExist()) {
            // setPositionNumber itself returns unless the page is in "new" mode with a billno, so
            // bills that were loaded keep their number.
            setPositionNumber();
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // 填充级别范围、职级范围
        JobLevelGradeRangeUtil.getInstance().afterBindData(model, this.getView());

        // 查看历史时，按历史日期填充历史字段
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String operation = (String) formShowParameter.getCustomParam("operationStatus");
        // In history view, the history fields are filled for a date. If the parent view's
        // showfuture is "true", that date is the bill's own bsed; otherwise it is the historyDate
        // parameter, and an empty historyDate passes null.
        if (HRStringUtils.equals("showHistory", operation)) {
            String fields = (String) formShowParameter.getCustomParam("historyField");
            // showfuture is read from the parent view's show parameter, not from this form's.
            String showFuture = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("showfuture");
            Date date;

            if (HRStringUtils.equals(showFuture, "true")) {
                date = getModel().getDataEntity().getDate("bsed");
            } else {
                String dateStr = (String) formShowParameter.getCustomParam("historyDate");
                date = HRStringUtils.isEmpty(dateStr) ? null : PositionUtils.formatDate(dateStr);
            }
            PositionHisQueryPageUtil.positionHisFieldFill(fields, getModel(), date);
        }

        // 上级岗位名称展示为 组织/岗位 格式
        DynamicObject parent = model.getDataEntity().getDynamicObject("parent");
        // The parent is shown as "org/position". buildParentName leaves names that already carry
        // the prefix unchanged, so repeated binds do not stack prefixes.
        if (!ObjectUtils.isEmpty(parent)) {
            parent.set("name", buildParentName(parent));
            this.getView().updateView("parent");
        }
        //岗位图谱与岗位变更记录方式打开
        String hideInfo = (String) formShowParameter.getCustomParam("position_chart_hideInfo");
        // Opened from the position chart or change record with hideInfo "1": the sensitive flag
        // and attachments are hidden.
        if (HRStringUtils.isNotEmpty(hideInfo) && HRStringUtils.equals("1", hideInfo)) {
            getView().setVisible(false, "issensitive", "attachmentpanel");
        }
        // All values above were set by code, so the changed flag is cleared; without this, the "no
        // information changed" check in beforeDoOperation would let an untouched bill through.
        this.getModel().setDataChanged(false);
        // Runs last so the origin-based hiding overrides any visibility set earlier in this bind.
        setVisbleBaseOrigin(formShowParameter);

    }

    /**
     * Three origins get a view-only page: the right container, the modify button and both change
     * buttons are hidden. An empty or other origin changes nothing.
     */
    private void setVisbleBaseOrigin(FormShowParameter formShowParameter) {
        String skiporigin = (String) formShowParameter.getCustomParam("skiporigin");
        if (HRStringUtils.isEmpty(skiporigin)) {
            return;
        }
        if (skiporigin.equals("homs_positionchangerecord") || skiporigin.equals("homs_positionhis") || skiporigin.equals("hbpm_positionlist")) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
            this.getView().setVisible(Boolean.FALSE, "propertychange");
            this.getView().setVisible(Boolean.FALSE, "reportchange");
        }
    }

    /**
     * <pre>
     *     操作前参数设置
     * </pre>
     *
     * @param
     * @return void
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // Each branch keys on the operation; cancelling the event stops the operation before it
        // runs.
        switch (operateKey) {
            case "propertychange":
            case "reportchange":
                // Property and report change only take the position lock here; doMutex cancels the
                // event itself when the lock is held elsewhere, and afterDoOperation does the view
                // setup.
                doMutex(beforeDoOperationEventArgs);
                break;
            case "modify":
                // The page is switched to editing only once the lock is held; the show parameter
                // is cached so later requests see the state set in beforeDoOperationForModify.
                if (doMutex(beforeDoOperationEventArgs)) {
                    beforeDoOperationForModify();
                    getView().cacheFormShowParameter();
                }
                break;
            case "dochange":
            case "save":
                // A missing effective date is rejected first, then an unchanged bill. Each setup
                // method clears the changed flag after setting bsed, so only user edits count
                // here.
                if (getModel().getValue("bsed") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期不能为空。", "PositionBillEdit_11", "odc-homs-formplugin"));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                if (!getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无信息变更，请确认。", "PositionBillEdit_8", "odc-homs-formplugin"));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                // The change type comes from the page cache ("modify", "propertychange" or
                // "reportchange", written by the setup methods); a bill saved without entering one
                // of them sends "save".
                String changeType = this.getPageCache().get("changetype");
                if (HRStringUtils.isEmpty(changeType)) {
                    operate.getOption().setVariableValue("changetype", "save");
                } else {
                    operate.getOption().setVariableValue("changetype", this.getPageCache().get("changetype"));
                }
                // The modifier becomes the current user before the save runs; a failed result
                // makes afterDoOperation restore the cached modifier.
                changeDataModifier();
                // 按编号生成单据编号，编号超过最大长度时截取并改成 xxxxx...
                getModel().setValue("billno", getSubStringNumber());
                break;
            case "future_save":
            case "revisesave":
                // Future-version and revise saves only get a billno; the date and changed-flag
                // checks are skipped for them.
                getModel().setValue("billno", getSubStringNumber());
                break;
            default:
                break;
        }
    }

    /**
     * 编号超过30位时，截取前27位并加上省略号
     *
     * @return
     */
    private String getSubStringNumber() {
        // Null or empty numbers are returned as they are. For a 35-character number the result is
        // its first 27 characters plus "...", 30 characters in total; a 30-character number is
        // kept whole.
        String number = getModel().getDataEntity().getString("number");
        if (HRStringUtils.isEmpty(number)) {
            return number;
        }
        if (number.length() <= 30) {
            return number;
        }
        return number.substring(0, 27) + "...";
    }

    /**
     * 属性变更、修订、修改待生效版本后的界面处理
     *
     * @param operateKey
     */
    private void afterDoOperationForPropertyChange(String operateKey) {
        // Called with true, so template-based locking applies only if setPositionTplVisable marked
        // the template visible ("1") in the page cache.
        setPositionTplFiledEnalbe(true);
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.TRUE, "confirm", CHANGEINFO_FLEXPANELAP);
        this.getView().setVisible(Boolean.FALSE, "bar_save", BAR_PRINT);
        // When a code rule exists, the number comes from the rule and stays locked during the
        // change.
        if (codeRuleExist()) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        this.getView().setEnable(Boolean.FALSE, "adminorg", "establishmentdate");
        this.getView().setVisible(Boolean.FALSE, "roleflexpanelap", "attachmentpanel", "flexpanelrightcontainer");
        this.getView().setVisible(Boolean.FALSE, "propertychange", "reportchange");
        // Only propertychange resets bsed to today and sets its change type; reviseedit and
        // future_modify keep the loaded date.
        if (HRStringUtils.equals(operateKey, "propertychange")) {
            getModel().setValue("bsed", PositionUtils.getCurrentDate());
            getModel().setValue("changetype", 1020L);
        }
        AnchorControl anchorCtl = (AnchorControl) this.getControl(anchor_controlap);
        // All three operation keys store "propertychange" as the change type that a later save
        // sends.
        initAnchor(anchorCtl, "changeProperty");
        getPageCache().put("changetype", "propertychange");
        // The permission item id is put on the show parameter and cached, so the following
        // operations are checked against it.
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "2DNXSYJWDART");
        this.getView().cacheFormShowParameter();
        String showFuture = (String) this.getView().getFormShowParameter().getCustomParam("showfuture");
        // When editing a pending future version, future_save replaces confirm. The administrative
        // org and establishment date are unlocked again only when the position's datastatus is
        // "0"; otherwise the user is warned about a pending version.
        if (StringUtils.equals("true", showFuture)) {
            this.getView().setVisible(Boolean.FALSE, "future_modify", "confirm");
            this.getView().setVisible(Boolean.TRUE, "future_save");
            if (HRStringUtils.equals(getCurrentBoDatastatus(), "0")) {
                this.getView().setEnable(Boolean.TRUE, "adminorg", "establishmentdate");
            }
        } else {
            showFutureTips();
        }
        // The template field stays locked during a change, and the changed flag is cleared so the
        // setup values are not counted as edits.
        this.getView().setEnable(false, "positiontpl");
        getModel().setDataChanged(false);
    }

    /**
     * 查询当前岗位的数据状态
     *
     * @return
     */
    private String getCurrentBoDatastatus() {
        // Long.valueOf throws when currentObjectPKId is missing. Any result other than exactly one
        // row yields "", which never equals "0" in the caller.
        String positionId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        Set<Long> set = new HashSet<>();
        set.add(Long.valueOf(positionId));
        DynamicObject[] position = PositionQueryRepository.getInstance().queryPositionsPropsByIds("datastatus", set);
        if (position != null && position.length == 1) {
            return position[0].getString("datastatus");
        }
        return "";
    }

    /**
     * 岗位存在待生效版本时给出提示
     */
    private void showFutureTips() {
        // Uses the passed "position" id, not currentObjectPKId; with no position parameter nothing
        // is checked.
        String positionIdStr = (String) this.getView().getFormShowParameter().getCustomParam("position");
        if (HRStringUtils.isNotEmpty(positionIdStr)) {
            Long positionId = Long.parseLong(positionIdStr);
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionFutureVersion(Collections.singletonList(positionId));
            if (positions.length == 0) {
                return;
            }
            List<Long> hasFutureVersionList = Arrays.stream(positions).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
            // The tip shows only when one of the returned future versions has the passed id as its
            // boid; it stays for 5000 milliseconds.
            if (hasFutureVersionList.contains(positionId)) {
                this.getView().showTipNotification(ResManager.loadKDString("此岗位存在待生效版本。", "PositionBillEdit_15", "odc-homs-formplugin"), 5000);
            }
        }
    }

    /**
     * 汇报关系变更后的界面处理
     */
    private void afterDoOperationForReportChange() {
        // A report change shows only the change info and collaboration panels: the base, job,
        // duty, qualification, attachment and right-container panels are hidden, and so is the
        // whole anchor bar.
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.TRUE, "confirm", CHANGEINFO_FLEXPANELAP);
        this.getView().setVisible(Boolean.FALSE, "bar_save", BAR_PRINT);
        this.getView().setVisible(Boolean.FALSE, "propertychange", "reportchange");
        this.getView().setVisible(Boolean.FALSE, "baseinfoflexpanelap", "attachmentpanel", "jobinfoflexpanelap", "dutyinfoflexpanelap",
                "qualinfoflexpanelap", "flexpanelrightcontainer");
        // bsed and the change type are set before the changed flag is cleared, so save's "no
        // change" check sees only edits the user makes afterwards.
        getModel().setValue("bsed", PositionUtils.getCurrentDate());
        this.getView().setVisible(Boolean.FALSE, anchor_controlap);
        getPageCache().put("changetype", "reportchange");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "2DNXU/27ZSXL");
        this.getView().cacheFormShowParameter();
        getModel().setValue("changetype", 1030L);
        getModel().setDataChanged(false);
    }

    /**
     * 修改前的界面处理
     */
    private void beforeDoOperationForModify() {
        // Runs only after doMutex succeeded. The number stays locked under a code rule and the
        // establishment date is always locked; bsed is reset to today and the change type is
        // recorded as "modify".
        this.getView().setStatus(OperationStatus.EDIT);
        if (codeRuleExist()) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        this.getView().setEnable(Boolean.FALSE, "establishmentdate");
        this.getView().setVisible(Boolean.FALSE, "bar_modify", "flexpanelrightcontainer");
        getModel().setValue("bsed", PositionUtils.getCurrentDate());
        getModel().setDataChanged(false);
        getPageCache().put("changetype", "modify");
    }

    /**
     * 在操作执行完毕时触发(在插件服务端事件之后被触发)
     * <p>
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // A missing result counts as success. On failure only the modifier is restored, and the
        // view is left as the failed operation found it.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            recoverDataModifier();
            return;
        }
        // These three keys share the property-change setup; reportchange has its own.
        if (HRStringUtils.equals(operateKey, "propertychange") || HRStringUtils.equals(operateKey, "reviseedit") || HRStringUtils.equals(operateKey, "future_modify")) {
            afterDoOperationForPropertyChange(operateKey);
        }
        if (HRStringUtils.equals(operateKey, "reportchange")) {
            afterDoOperationForReportChange();
        }
        // After a change or save the parent list is refreshed, and sendFormAction is called on the
        // parent view so its refresh goes out with this request.
        if (HRStringUtils.equals(operateKey, "dochange")) {
            this.getModel().setDataChanged(false);
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("变更成功。", "PositionBillEdit_9", "odc-homs-formplugin"));
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        } else if (HRStringUtils.equals(operateKey, "save")) {
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        } // 以岗位ID进行打印预览，完成后恢复原ID
        else if (HRStringUtils.equals(operateKey, "printbill")) {
            // The in-memory id is swapped to the position id only for the preview call and
            // restored right after, so the bill keeps its own id for later operations.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String positionId = (String) formShowParameter.getCustomParam("position");

            DynamicObject data = this.getModel().getDataEntity();
            Object id = data.get("id");
            data.set("id", positionId);
            this.getView().invokeOperation("printpreview");
            data.set("id", id);
        } else if (HRStringUtils.equals(operateKey, "future_save")) {
            // After a future-version save the changed flag is cleared, so the page does not treat
            // the saved values as pending edits.
            this.getModel().setDataChanged(false);
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 级别范围、职级范围处理
        Control source = (Control) evt.getSource();
        String operationKey = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The control key is passed through, and JobLevelGradeRangeUtil decides which keys it acts
        // on; the two range fields registered in registerListener arrive here.
        JobLevelGradeRangeUtil.getInstance().click(model, view, operationKey, this);
    }

    /**
     * 值修改后触发
     * <p>
     * 处理行政组织、城市、国家地区、组织、上级岗位、生效日期、岗位模板变更后的联动
     *
     * @param propertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // The property name picks the cascade. isNew is "true" only while beforeBindDataNew is
        // running, which lets its initial adminorg value generate a number.
        String operationkey = propertyChangedArgs.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        IDataModel model = this.getModel();
        String isNew = getPageCache().get("isNew");

        // 特殊字段处理
        JobLevelGradeRangeUtil.getInstance().propertyChanged(model, this.getView(), operationkey);

        switch (operationkey) {
            case "adminorg":
                DynamicObject adminorg = dataEntity.getDynamicObject("adminorg");
                if (adminorg != null) {
                    // Country, city and workplace come from the administrative org; city is set
                    // after country because the countryregion case below clears the city.
                    getModel().setValue("countryregion", adminorg.getDynamicObject("companyarea"));
                    getModel().setValue("city", adminorg.getDynamicObject("city"));
                    getModel().setValue("workplace", adminorg.getDynamicObject("workplace"));
                    // If the org really changed, the old number is returned through recycleNumber
                    // and the new org is set, which reaches changeOrg through the org case.
                    // Otherwise, during new-bill setup, changeOrg is called directly.
                    if (isChangeOrg(adminorg)) {// 如果组织变更
                        PositionServiceHelper.recycleNumber(new DynamicObject[]{getModel().getDataEntity()});
                        getModel().setValue("org", adminorg.getDynamicObject("org"));
                    } else if (HRStringUtils.equals("true", isNew)) {// 新建时，初始化值
                        changeOrg();
                    }
                } else {
                    // Clearing the administrative org unlocks all template fields, recycles and
                    // clears the number, makes it editable and clears the org.
                    setAllTplFieldEnable();
                    PositionServiceHelper.recycleNumber(new DynamicObject[]{getModel().getDataEntity()});
                    getModel().setValue("number", null);
                    this.getView().setEnable(Boolean.TRUE, "number");
                    getModel().setValue("org", null);
                }
                // The template is always cleared after an administrative org change, since its
                // visibility and required flag depend on the org; setPositionTplVisable then
                // recomputes both.
                getModel().setValue("positiontpl", null);
                this.getView().updateView("positiontpl");
                if (adminorg != null) {
                    setPositionTplVisable(adminorg.getLong("id"), adminorg.getLong("org.id"));
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"positiontpl"});
                }
                break;

            case "city":
                handleCity(dataEntity);
                break;
            case "countryregion":
                // Any change of country empties the city, so a city from another country does not
                // stay selected.
                getModel().setValue("city", null);
                break;
            case "org":
                changeOrg();
                break;
            case "parent":
                DynamicObject parent = getModel().getDataEntity().getDynamicObject("parent");
                if (!ObjectUtils.isEmpty(parent)) {
                    parent.set("name", buildParentName(parent));
                    this.getView().updateView("parent");
                }
                break;
            // The establishment date defaults to the first effective date entered; once set, later
            // changes of bsed leave it alone.
            case "bsed":
                Date establishmentDate = dataEntity.getDate("establishmentdate");
                if (establishmentDate == null) {
                    getModel().setValue("establishmentdate", dataEntity.getDate("bsed"));
                    this.getView().updateView("establishmentdate");
                }
                break;
            case "positiontpl":
                changePositionTpl(dataEntity);
                break;
            default:
                break;
        }

    }

    /**
     * 根据岗位模板变更，级联同步岗位单据与岗位模板相关的其余字段
     *
     * @param dataEntity
     */
    private void changePositionTpl(DynamicObject dataEntity) {
        DynamicObject positiontpl = dataEntity.getDynamicObject("positiontpl");
        // The set of template-driven field keys on the bill; for an empty template, every key
        // except the two range fields is cleared.
        Set<String> positiontplfields = PositionTplFieldRepository.getInstance().queryAllNumber();
        if (positiontpl == null) { // 置空岗位模板时，清空模板字段（级别范围、职级范围除外），并且所有字段可编辑
            positiontplfields.stream().filter(
                    key -> !EXINCLUDE_POSITIONTPL_FILED_KEYS.contains(key)
            ).forEach(key -> {
                // Keys that the bill entity does not have are skipped, so template fields
                // configured for other forms do not fail here.
                if (getModel().getDataEntity().containsProperty(key)) {
                    getModel().setValue(key, null);
                    this.getView().updateView(key);
                }
            });
            setAllTplFieldEnable();
            return;
        }
        // The template is queried for the repository fields plus the seven fixed keys.
        Set<String> positiontplfieldSet = new HashSet<>(POSITIONTPL_FILED_KEYS);
        positiontplfieldSet.addAll(positiontplfields);
        DynamicObject[] positiontplFromDB = PositionTplRepository.getInstance().queryPositionTplPosFieldById(Collections.singletonList(positiontpl.getLong("id")),
                positiontplfieldSet);
        // When the template row is missing, the user is asked to choose again and the bill's
        // fields keep their values.
        if ((positiontplFromDB == null) || (positiontplFromDB.length < 1)) {
	        this.getView().showTipNotification(ResManager.loadKDString("岗位模板的数据未找到，请重新选择岗位模板。", "PositionBillEdit_13", "odc-homs-formplugin"));
            return;
        }
        // Order of copying: repository fields other than the fixed seven first, then the fixed
        // seven in declared order, e.g. orgdesignbu before job. The two range fields are left out.
        List<String> positiontplfieldList = new ArrayList<>(positiontplfields);
        positiontplfieldList.removeAll(POSITIONTPL_FILED_KEYS);
        positiontplfieldList.addAll(POSITIONTPL_FILED_KEYS);
        positiontplfieldList.stream().filter(
                key -> !EXINCLUDE_POSITIONTPL_FILED_KEYS.contains(key)
        ).forEach(key -> {
            // Only fields present on both the bill and the queried template are copied.
            if (getModel().getDataEntity().containsProperty(key) && positiontplFromDB[0].containsProperty(key)) {
                getModel().setValue(key, positiontplFromDB[0].get(key));
                this.getView().updateView(key);
            }
        });
        // 根据模板带出的最低、最高级别与职级设置级别范围和职级范围；职位体系管理组织为空时提示用户
        JobLevelGradeRangeUtil.getInstance().setFieldRange("joblevelrange", getModel().getDataEntity(true).getDynamicObject("lowjoblevel"),
                "lowjoblevel", getModel().getDataEntity(true).getDynamicObject("highjoblevel"), "highjoblevel", getModel());
        JobLevelGradeRangeUtil.getInstance().setFieldRange("jobgraderange", getModel().getDataEntity(true).getDynamicObject("lowjobgrade"),
                "lowjobgrade", getModel().getDataEntity(true).getDynamicObject("highjobgrade"), "highjobgrade", getModel());
        // After copying, the template's ablemodifyfield and fieldrange decide which fields stay
        // editable.
        setTplFieldEnable(positiontpl);
        DynamicObject orgdesignbu = getModel().getDataEntity(true).getDynamicObject("orgdesignbu");
        if (orgdesignbu == null) {
            getModel().setValue("orgdesignbu", null);
	        this.getView().showTipNotification(ResManager.loadKDString("职位体系管理组织为空或者没有岗位模板对应的职位体系管理组织的权限。", "PositionBillEdit_14", "odc-homs-formplugin"));
        }

    }

    private boolean isChangeOrg(DynamicObject adminOrg) {
        // Compares the bill's current org with the administrative org's org by id string: both
        // null gives false, only one null gives true, and ids 100 and 100 give false.
        DynamicObject oldValue = getModel().getDataEntity().getDynamicObject("org");
        DynamicObject newValue = adminOrg.getDynamicObject("org");

        if (Objects.isNull(oldValue) && Objects.isNull(newValue)) {
            return false;
        } else if (Objects.nonNull(oldValue) && Objects.nonNull(newValue)) {
            return !HRStringUtils.equals(oldValue.getString("id"), newValue.getString("id"));
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // 回调动作ID，动作开发阶段，指定的弹出的对话框标识
        String actionId = closedCallBackEvent.getActionId();

        // 回调返回值 returnData：为标识单据界面返回的参数的单一对象
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Return data from dialogs, such as the range pickers opened from click, is handed to the
        // range utility together with the action id.
        IDataModel model = this.getModel();
        JobLevelGradeRangeUtil.getInstance().closedCallBack(model, returnData, actionId);
    }

    /**
     * 按操作状态初始化锚点
     */
    private void initAnchor(AnchorControl anchorCtl, String operationStatus) {
        // Three lists. ADDNEW gets all seven items. changeProperty gets change info, base, job,
        // duty and qualification. Any other status gets base, job, duty, qualification and
        // collaboration, plus attachments when opened from a change record.
        List<AnchorItems> anchorItemlist = null;
        // 变动信息
        AnchorItems changeinfoAnchorItem = new AnchorItems(CHANGEINFO_FLEXPANELAP, ResManager.loadKDString("变动信息", "PositionBillEdit_1", "odc-homs-formplugin"), null);
        // 基本信息
        AnchorItems baseinfoAnchorItem = new AnchorItems("baseinfoflexpanelap", ResManager.loadKDString("基本信息", "PositionBillEdit_2", "odc-homs-formplugin"), null);
        // 职位信息
        AnchorItems jobInfoAnchorItem = new AnchorItems("jobinfoflexpanelap", ResManager.loadKDString("职位信息", "PositionBillEdit_3", "odc-homs-formplugin"), null);
        // 职责信息
        AnchorItems dutyinfoAnchorItem = new AnchorItems("dutyinfoflexpanelap", ResManager.loadKDString("职责信息", "PositionBillEdit_4", "odc-homs-formplugin"), null);
        // 任职要求
        AnchorItems qualAnchorItem = new AnchorItems("qualflexpanelap", ResManager.loadKDString("任职要求", "PositionBillEdit_5", "odc-homs-formplugin"), null);
        // 协作关系
        AnchorItems roleAnchorItem = new AnchorItems("roleflexpanelap", ResManager.loadKDString("协作关系", "PositionBillEdit_6", "odc-homs-formplugin"), null);
        // 附件
        AnchorItems attachmentpanel = new AnchorItems("attachmentpanel", ResManager.loadKDString("附件", "PositionBillEdit_7", "odc-homs-formplugin"), null);

        if (HRStringUtils.equals(operationStatus, "ADDNEW")) {
            anchorItemlist = Lists.newArrayList(Arrays.asList(changeinfoAnchorItem, baseinfoAnchorItem, jobInfoAnchorItem, dutyinfoAnchorItem, qualAnchorItem, roleAnchorItem, attachmentpanel));
        } else if (HRStringUtils.equals(operationStatus, "changeProperty")) {
            anchorItemlist = Lists.newArrayList(Arrays.asList(changeinfoAnchorItem, baseinfoAnchorItem, jobInfoAnchorItem, dutyinfoAnchorItem, qualAnchorItem));
        } else {
            anchorItemlist = Lists.newArrayList(Arrays.asList(baseinfoAnchorItem, jobInfoAnchorItem, dutyinfoAnchorItem, qualAnchorItem, roleAnchorItem));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String skiporigin = (String) formShowParameter.getCustomParam("skiporigin");
            if (HRStringUtils.equals(skiporigin, "homs_positionchangerecord")) {
                anchorItemlist.add(attachmentpanel);
            }
        }
        // Highlighting marks the active item while the user moves between anchored panels.
        anchorCtl.addItems(anchorItemlist);
        anchorCtl.setHighlight(true); // 设置切换锚点时是否高亮显示，默认false
    }


    /**
     * 根据传入的岗位ID加载岗位数据，初始化模型
     *
     * @param dataModel
     * @param formShowParameter
     */
    private void beforeBindDataInitData(IDataModel dataModel, FormShowParameter formShowParameter) {
        // The flag is checked again here, so the method does nothing unless the opener passed
        // "false".
        String hasPositionBill = (String) formShowParameter.getCustomParam("hasPositionBill");
        if (hasPositionBill != null && hasPositionBill.equals("false")) {
            String positionId = (String) formShowParameter.getCustomParam("position");
            List<Long> positionIds = Lists.newArrayListWithCapacity(1);
            // parseLong throws when the position parameter is missing. The query must return at
            // least one row, because only index 0 is read.
            positionIds.add(Long.parseLong(positionId));

            DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);

            PositionFieldValueConverter positionFieldValueConverter = new PositionFieldValueConverter();

            // The stored position is copied into the model through the converter, then
            // especialValue fixes the version, billno and orgdesignbu.
            positionFieldValueConverter.assembleHistoryDynamicObjectToDataModel(dataModel, positions[0]);
            especialValue(dataModel, positions[0]);

            String fromRevise = (String) formShowParameter.getCustomParam("fromRevise");
            String showfuture = (String) formShowParameter.getCustomParam("showfuture");
            // For revise or future-version editing, hisnewversion is set to the passed position id
            // itself, replacing the value chosen in especialValue.
            if (HRStringUtils.equals(fromRevise, "true") || HRStringUtils.equals(showfuture, "true")) {
                dataModel.setValue("hisnewversion", positionId);
            }
        }
    }

    /**
     * 处理特殊字段值
     *
     * @param dataModel
     * @param dynamicObject
     */
    private void especialValue(IDataModel dataModel, DynamicObject dynamicObject) {
        // hisnewversion takes sourcevid when it is positive, otherwise the position id: sourcevid
        // 500 gives 500, sourcevid 0 gives the id.
        dataModel.setValue("hisnewversion", dynamicObject.getLong("sourcevid") > 0 ? dynamicObject.getLong("sourcevid") : dynamicObject.getLong("id"));

        // An 8-length random billno is given to the new bill; getSubStringNumber replaces it from
        // the number when saving.
        dataModel.setValue("billno", PositionServiceHelper.getRandomNumber(8));

        // An orgdesignbu id of 0 means no reference was loaded, so the field is cleared rather
        // than kept as an empty reference.
        if (dynamicObject.getLong("orgdesignbu.id") == 0) {
            dataModel.setValue("orgdesignbu", null);
        }
    }

    /**
     * 只读打开时，按启用状态显示变更或修改按钮，并隐藏变动信息
     *
     * @param dataEntity
     */
    private void beforeBindDataRealOnly(DynamicObject dataEntity) {
        // enable "1" shows the property and report change buttons, "10" shows modify, and any
        // other value shows none of them.
        String enable = dataEntity.getString("enable");
        if (HRStringUtils.equals("1", enable)) {
            this.getView().setVisible(Boolean.TRUE, "propertychange", "reportchange");
        } else if (HRStringUtils.equals("10", enable)) {
            this.getView().setVisible(Boolean.TRUE, "bar_modify");
        }
        this.getView().setVisible(Boolean.FALSE, CHANGEINFO_FLEXPANELAP);
    }

    /**
     * 新增时显示变动信息和附件，并按传入的行政组织、岗位模板初始化数据
     *
     * @param formShowParameter
     */
    private void beforeBindDataNew(FormShowParameter formShowParameter) {
        // New bills hide the print button and right container and show change info and
        // attachments.
        getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer", BAR_PRINT);
        getView().setVisible(Boolean.TRUE, CHANGEINFO_FLEXPANELAP);
        // isNew stays "true" across the setValue calls below, so the adminorg cascade calls
        // changeOrg for the initial value; it is set back to "false" at the end.
        getPageCache().put("isNew", "true");
        String adminorg = (String) formShowParameter.getCustomParam("adminorg");
        if (StringUtils.isNotEmpty(adminorg)) {
            getModel().setValue("adminorg", adminorg);
            // If the administrative org has no position yet, the first new position is marked as
            // leader (isleader "1").
            DynamicObject[] dynamicObjects = PositionQueryRepository.getInstance().queryOrgFirstPosition(Long.parseLong(adminorg));
            // 当选中的管理组织底下还没有岗位，则新建第一个岗位的时候只能为负责人
            if (PositionUtils.isArrayEmpty(dynamicObjects)) {
                getModel().setValue("isleader", "1");
            }
        }
        String positiontplId = (String) formShowParameter.getCustomParam("positiontpl");
        if (StringUtils.isNotEmpty(positiontplId)) {
            // Setting the template from the parameter goes through the positiontpl cascade, which
            // copies its fields.
            getModel().setValue("positiontpl", positiontplId);
        }
        // Without a code rule, a random 8-length billno is assigned, and the changed flag is
        // cleared so this value alone does not count as an edit.
        if (!codeRuleExist()) {
            getModel().setValue("billno", PositionServiceHelper.getRandomNumber(8));
            getModel().setDataChanged(false);
        }
        getPageCache().put("isNew", "false");
        getView().setVisible(Boolean.TRUE, "attachmentpanel");
        // Called with false, so fields are locked per the template unless the page cache flag is
        // "0".
        setPositionTplFiledEnalbe(false);
    }

    /**
     * 组织变更
     */
    private void changeOrg() {
        // With a code rule, a new number is generated for the current org.
        if (codeRuleExist()) {
            setPositionNumber();
        } else {
            Map<String, Object> recycleMap = getRecycleCache();
            String number = (String) getModel().getValue("number");
            // Without a rule, a number still equal to the recycled one came from the previous
            // org's rule and is cleared: cached "P01" with field "P01" is cleared, a typed "X1"
            // stays. The cache is then dropped so pageRelease does not recycle it.
            if ((recycleMap != null) && (HRStringUtils.equals(number, (String) recycleMap.get("number")))) {
                getModel().setValue("number", null);
            }
            this.getView().setEnable(Boolean.TRUE, "number");
            clearRecycleCache();
        }
    }

    /**
     * 设置岗位编号
     */
    private void setPositionNumber() {
        // Numbers are generated only in "new" mode and only once a billno exists.
        String operation = (String) getView().getFormShowParameter().getCustomParam("operationStatus");
        if (!StringUtils.equals("new", operation)) {
            return;
        }
        String billNo = this.getModel().getDataEntity().getString("billno");
        if (HRStringUtils.isEmpty(billNo)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        String orgValue = null;
        if (Objects.nonNull(org)) {
            orgValue = org.getString("id");
        }
        String number = null;
        // Errors with code ErrCode_CodeRule are shown to the user; other KDException codes show
        // nothing. In both cases number stays null and the field is set to null.
        try {
            number = CodeRuleServiceHelper.getNumber("homs_positionbill", dataEntity, orgValue);
        } catch (KDException exception) {
            if (exception.getErrorCode().equals("ErrCode_CodeRule")) {
                getView().showErrorNotification(exception.getMessage());
            }
        }
        // The rule-generated number is locked, the changed flag is cleared, and the number and org
        // are cached so pageRelease can recycle it if the new page is released.
        this.getModel().setValue("number", number);
        this.getView().setEnable(Boolean.FALSE, "number");
        this.getModel().setDataChanged(false);
        setRecycleCache();
    }

    /**
     * 按打开来源清空变更说明，并加载协作关系分录数据
     */
    private void afterLoadDataDeal() {
        // The changed flag is saved first and restored only if it was false, so the setValue calls
        // and row creation below do not mark a clean bill as edited.
        boolean isChanged = this.getModel().getDataChanged();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        Long workRoleId = model.getDataEntity().getLong("workrole.id");
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object skiporigin = formShowParameter.getCustomParam("skiporigin");
        // The change description and explanation are cleared for every origin except a change
        // record, where they show the recorded change.
        if (Objects.isNull(skiporigin) || !((String) skiporigin).equals("homs_positionchangerecord")) {
            getModel().setValue("changedesc", null);
            getModel().setValue("changeexplain", null);
        }
        // Collaboration rows are loaded only when the position has a work role id greater than 0.
        if (workRoleId != null && workRoleId > 0) {
            List<Long> workRoleIds = new ArrayList<>();
            workRoleIds.add(workRoleId);

            Object customParam = this.getView().getFormShowParameter().getCustomParam("historyDate");
            List<DynamicObject> reportRelations;
            // From a change record or in history view, relations are queried as of a date: bsed by
            // default, replaced by the historyDate parameter when present. A parse failure is
            // logged and bsed is kept.
            if ("homs_positionchangerecord".equals(skiporigin) || Objects.nonNull(customParam)) { // 从变更记录打开或查看历史时，按日期查询汇报关系历史
                Date bsed = (Date) getModel().getValue("bsed");

                if (Objects.nonNull(customParam)) {// 查看历史时以历史日期查询
                    try {
                        bsed = HRDateTimeUtils.parseDate(customParam.toString());
                    } catch (ParseException exception) {
                        logger.error(exception.getMessage());
                    }
                }
                reportRelations = ReportingrelationQueryRepository.getInstance().queryChangeRelationhis(workRoleIds, bsed);
            } else {
                reportRelations = ReportingrelationQueryRepository.getInstance().queryReportRelationByWorkRoleIds(workRoleIds);
            }
            // Rows are created between beginInit and endInit, and the view of the entry is
            // refreshed afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", insertEntryEntity(reportRelations));
            model.endInit();
            this.getView().updateView("entryentity");
        }

        if (!isChanged) {
            getView().getModel().setDataChanged(false);
        }
    }

    /**
     * 组装协作关系的数据    汇报关系ID、汇报关系类型、汇报对象工作角色
     *
     * @param reportRelations
     * @return
     */
    private TableValueSetter insertEntryEntity(List<DynamicObject> reportRelations) {
        // Builds rows with three columns: relation id, reporting type id and target work role id.
        // Each relation must carry reportingtype and parent; an empty list yields no rows.
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("boid", new Object[0]);
        tableValueSetter.addField("reporttype", new Object[0]);
        tableValueSetter.addField("targetworkrole", new Object[0]);
        for (DynamicObject reportRelation : reportRelations) {
            tableValueSetter.addRow(new Object[]{reportRelation.getLong("id"), reportRelation.getDynamicObject("reportingtype").getLong("id"), reportRelation.getDynamicObject("parent").getLong("id")});
        }
        return tableValueSetter;
    }

    /**
     * 构建上级岗位名称, 名称未以所在组织开头时需要增加所在组织,如：（销售1组/组长）
     *
     * @param parent
     * @return
     */
    private String buildParentName(DynamicObject parent) {
        // Adds the org prefix only when the name does not already start with "org name/": "Lead"
        // in "Sales 1" becomes "Sales 1/Lead", while "Sales 1/Lead" stays as it is.
        StringBuilder sb = new StringBuilder();

        String positionName = parent.getString("name");
        DynamicObject adminOrg = parent.getDynamicObject("adminorg");
        if (adminOrg != null && !positionName.startsWith(adminOrg.getString("name") + "/")) {
            String adminorgName = adminOrg.getString("name");
            sb.append(adminorgName).append("/").append(positionName);
        } else {
            sb.append(positionName);
        }
        return sb.toString();
    }

    /**
     * 是否存在编号规则
     *
     * @return
     */
    private boolean codeRuleExist() {
        // Checks the homs_positionbill code rule for the current data and the org id string; a
        // bill without an org passes null as the org.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        String orgValue = null;
        if (Objects.nonNull(org)) {
            orgValue = org.getString("id");
        }
        return CodeRuleServiceHelper.isExist("homs_positionbill", dataEntity, orgValue);
    }


    /**
     * <br>
     * <b>描述</b> 根据所在城市联动处理国家地区的数据
     *
     * @param dataEntity
     * @return void
     */
    private void handleCity(DynamicObject dataEntity) {
        // Only the country is empty: the country is filled from the city inside beginInit/endInit,
        // so the countryregion case does not clear the city just chosen. Both are set: the
        // workplace is looked up by country and city and set when found. An empty city does
        // nothing.
        DynamicObject countryregion = dataEntity.getDynamicObject("countryregion");
        DynamicObject city = dataEntity.getDynamicObject("city");
        // 国家地区为空时，根据所在城市联动国家地区
        if (ObjectUtils.isEmpty(countryregion) && !ObjectUtils.isEmpty(city)) {
            // 抑制数据变化
            this.getModel().beginInit();
            this.getModel().setValue("countryregion", city.getDynamicObject("country"));
            this.getView().updateView("countryregion");
            // 恢复数据变化
            this.getModel().endInit();
        } else if (!ObjectUtils.isEmpty(countryregion) && !ObjectUtils.isEmpty(city)) {
            DynamicObject workPlace = PositionBillQueryRepository.getInstance().queryWorkPlace(countryregion.getLong("id"), city.getLong("id"));
            if (workPlace != null) {
                this.getModel().setValue("workplace", workPlace);
            }
        }
    }

    /**
     * 岗位互斥
     */
    private Boolean doMutex(BeforeDoOperationEventArgs args) {
        // All three change operations take the same "modify" lock on hbpm_positionhr for
        // currentObjectPKId. On failure the event is cancelled and MutexHelper's message is shown.
        StringBuilder errMsg = new StringBuilder();
        String entityId = "hbpm_positionhr";

        // 获取当前的岗位ID
        String positionId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // 进行互斥加锁，如果无法加锁，则返回错误信息，即为已经加锁了，不能重复加锁
        if (!MutexHelper.require(entityId, positionId, "modify", true, errMsg)) {
            args.setCancel(true);
            getView().showTipNotification(errMsg.toString());
            return false;
        }
        // The isMutex flag tells pageRelease that this page holds the lock and must release it.
        getView().getPageCache().put("isMutex", "true");
        return true;
    }

    /**
     * 修改人
     */
    private void changeDataModifier() {
        // The current user becomes the modifier just before save or dochange.
        getModel().setValue("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * 修改人
     */
    private void recoverDataModifier() {
        // The modifier is cached only in afterCreateNewData for bills built from a position;
        // without a cached value nothing is restored.
        String modifier = getPageCache().get("modifier");
        if (!HRStringUtils.isEmpty(modifier)) {
            getModel().setValue("modifier", Long.parseLong(modifier));
        }
    }

    /**
     * 修改人
     */
    private void putDataToPageCache(IDataModel dataModel) {
        // Stores the modifier id as a string; recoverDataModifier parses it back with
        // Long.parseLong.
        String modifier = dataModel.getDataEntity().getString("modifier.id");
        getPageCache().put("modifier", modifier);
    }

    /**
     * 页面释放后事件，用于关闭锁
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        // The lock is released only if this page acquired it, using the same entity, operation and
        // currentObjectPKId as doMutex.
        String isMutex = getView().getPageCache().get("isMutex");
        if (StringUtils.equals("true", isMutex)) {
            String entityId = "hbpm_positionhr";
            // 获取当前的岗位ID
            String positionId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            // 解锁
            MutexHelper.release(entityId, "modify", positionId);
        }
        String operation = (String) getView().getFormShowParameter().getCustomParam("operationStatus");
        Map<String, Object> recycleMap = getRecycleCache();
        // In "new" mode, a number still in the recycle cache is returned: an empty bill carrying
        // that number and the org loaded from bos_org by the cached id is passed to recycleNumber.
        if (StringUtils.equals("new", operation) && recycleMap != null) {
            DynamicObject billEntity = new HRBaseServiceHelper("homs_positionbill").generateEmptyDynamicObject();
            billEntity.set("number", recycleMap.get("number"));
            billEntity.set("org", BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org",
                    new QFilter[]{new QFilter("id", "=", recycleMap.get("org"))}));
            PositionServiceHelper.recycleNumber(new DynamicObject[]{billEntity});
        }
    }

    /**
     * 设置回收编号的缓存
     */
    private void setRecycleCache() {
        // Both keys are overwritten on each call, so the cache always holds the latest generated
        // number and its org; the JSON copy is what survives between requests.
        if (this.recycleMap == null) {
            this.recycleMap = new HashMap<>();
        }
        this.recycleMap.put("number", getModel().getDataEntity().getString("number"));
        this.recycleMap.put("org", getModel().getDataEntity().getLong("org.id"));
        this.getView().getPageCache().put(CACHE_KEY_RECYCLEMAP, SerializationUtils.toJsonString(this.recycleMap));
    }

    /**
     * 清理缓存
     */
    private void clearRecycleCache() {
        this.recycleMap = null;
        // Both copies are cleared, so pageRelease cannot recycle a number that changeOrg has
        // already dropped.
        this.getView().getPageCache().put(CACHE_KEY_RECYCLEMAP, null);
    }

    /**
     * 获取回收的编号缓存
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getRecycleCache() {
        // Returns null when nothing is cached; otherwise the JSON map, whose value types come from
        // deserialization.
        String cache = this.getView().getPageCache().get(CACHE_KEY_RECYCLEMAP);
        if (cache == null) {
            return null;
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class);
    }

    /**
     * 设置岗位模板字段的可编辑性
     */
    private void setPositionTplFiledEnalbe(boolean changeOperate) {
        logger.info("start setPositionTplFiledEnalbe");

        // 岗位模板隐藏标记，为"0"时不按模板设置字段可编辑性
        String positiontplInvisible = getView().getPageCache().get("positiontpl_invisible");
        // Returns when the flag is "0" (template hidden) or, for a change operation, when the flag
        // was never set. A change with flag "1" goes on, and so does a new bill with an empty
        // flag.
        if ((changeOperate && HRStringUtils.isEmpty(positiontplInvisible))
                || HRStringUtils.equals(positiontplInvisible, "0")) {
            return;
        }

        long positiontplId = getModel().getDataEntity(true).getLong("positiontpl.id");
        // Id 0 means no template is chosen, and nothing is locked; a template that can't be found
        // also leaves the fields unchanged.
        if (positiontplId != 0) {
            DynamicObject[] tplDys = PositionTplRepository.getInstance().queryPositionTplByIds(Collections.singletonList(positiontplId));
            if ((tplDys == null) || (tplDys.length == 0)) {
                return;
            }
            DynamicObject tplDy = tplDys[0];
            setTplFieldEnable(tplDy);
        }
    }

    /**
     * 设置岗位模板字段的可编辑性
     *
     * @param tplDy
     */
    @SuppressWarnings("unchecked")
    private void setTplFieldEnable(DynamicObject tplDy) {
        IFormView view = this.getView();
        boolean ablemodifyfield = tplDy.getBoolean("ablemodifyfield");
        // The repository result is cast to HashSet, so it has to be one for this method to run.
        HashSet<String> allField = (HashSet<String>) PositionTplFieldRepository.getInstance().queryAllNumber();

        // Example: allowed fields {job, joblevelrange} out of {job, joblevelrange, jobgraderange}
        // enables job, joblevelrange and joblevelscm, and disables jobgraderange and jobgradescm.
        // Each range field carries its scheme field along.
        if (!ablemodifyfield) { // 如果不允许修改，直接将所有字段置灰
            view.setEnable(Boolean.FALSE, allField.toArray(new String[allField.size()]));
        } else {                            // 否则，模板字段范围内的字段可编辑，其余字段置灰
            DynamicObjectCollection fieldrange = tplDy.getDynamicObjectCollection("fieldrange");
            Set<String> enableSet = fieldrange.stream().map(
                    temp -> temp.getString("fbasedataid.number")
            ).collect(Collectors.toSet());
            // The disabled set is taken before the scheme fields are added, so it holds only
            // template fields outside the allowed range, plus any scheme field added below.
            HashSet<String> disableSet = Sets.difference(allField, enableSet).copyInto(new HashSet<>());
            if (enableSet.contains("joblevelrange")) {
                enableSet.add("joblevelscm");
            }
            if (enableSet.contains("jobgraderange")) {
                enableSet.add("jobgradescm");
            }
            if (disableSet.contains("joblevelrange")) {
                disableSet.add("joblevelscm");
            }
            if (disableSet.contains("jobgraderange")) {
                disableSet.add("jobgradescm");
            }
            view.setEnable(Boolean.TRUE, enableSet.toArray(new String[enableSet.size()]));
            view.setEnable(Boolean.FALSE, disableSet.toArray(new String[disableSet.size()]));
        }
    }

    /**
     * 根据组织的岗位模板参数，设置岗位模板的可见性和必录性
     *
     * @param adminorgId 行政组织ID
     * @param orgId      组织ID
     */
    @SuppressWarnings("unchecked")
    private void setPositionTplVisable(Long adminorgId, Long orgId) {

        // The org's parameters are read in batch; a missing entry yields an empty map, so
        // openpositiontpl falls back to false and the template is hidden.
        Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(Collections.singletonList(orgId));
        Map<String, Object> parameter = batchParameter.getOrDefault(String.valueOf(orgId), Maps.newHashMap());
        IPositionValidateService positionValidateService = new PositionValidateServiceImpl();
        // The validation service's predicate for the administrative org decides the outcome of
        // mode "2".
        boolean isOpenDailog = positionValidateService.openDialogOrPositionBill(adminorgId).test(parameter);
        boolean openpositiontpl = (boolean) parameter.getOrDefault("openpositiontpl", false);
        BasedataEdit positiontpl = (BasedataEdit) this.getView().getControl("positiontpl");

        // With templates enabled the field is shown and required, except in two modes. In "2" it
        // is hidden, optional and flagged "0" when the predicate fails. In "3" it is shown but
        // optional. Any other mode keeps it shown and required.
        if (openpositiontpl) {
            // 标记岗位模板可见，供setPositionTplFiledEnalbe判断是否按模板设置字段可编辑性
            this.getView().getPageCache().put("positiontpl_invisible", "1");
            String radiogroupfield = (String) parameter.get("radiogroupfield");

            this.getView().setVisible(Boolean.TRUE, "positiontpl");
            positiontpl.setMustInput(Boolean.TRUE);
            if ("2".equals(radiogroupfield)) { //2.指定管理组织：不满足条件时隐藏岗位模板且非必录
                if (!isOpenDailog) {
                    this.getView().setVisible(Boolean.FALSE, "positiontpl");
                    this.getView().getPageCache().put("positiontpl_invisible", "0");
                    positiontpl.setMustInput(Boolean.FALSE);
                }
            } else if ("3".equals(radiogroupfield)) {//3.岗位模板可见但非必录
                this.getView().setVisible(Boolean.TRUE, "positiontpl");
                positiontpl.setMustInput(Boolean.FALSE);
            }
        } else {
            // 隐藏岗位模板，并将模板同步字段设为可编辑
            this.getView().setVisible(Boolean.FALSE, "positiontpl");
            // A hidden template gets flag "0", so setPositionTplFiledEnalbe skips template
            // locking, and all template fields become editable.
            this.getView().getPageCache().put("positiontpl_invisible", "0");
            positiontpl.setMustInput(Boolean.FALSE);
            setAllTplFieldEnable();
        }
    }

    /**
     * 将岗位单据根据标准模板同步的字段都设为可编辑
     */
    private void setAllTplFieldEnable() {
        // Converts the list of template field keys to a String array so they can be enabled in one
        // call.
        List<String> number = PositionTplFieldRepository.getInstance().queryAllNumberList();
        Object[] objects = number.toArray();
        String[] disableFieldGroup = Arrays.copyOf(objects, objects.length, String[].class);
        getView().setEnable(Boolean.TRUE, disableFieldGroup);
    }

    /**
     * 为上级岗位字段设置悬浮提示
     */
    @SuppressWarnings("unchecked")
    private void setTips() {
        // Asks the hrcs service for prompts on the parent field of this entity; only the first
        // string is used, and no result means no tip.
        Tips tips = new Tips();
        List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptForString", new Object[]{getModel().getDataEntityType().getName(),
                        "parent", getModel().getDataEntity()});
        if (CollectionUtils.isEmpty(tipsStr)) {
            return;
        }
        tips.setContent(new LocaleString(tipsStr.get(0)));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);

        // The parent control must support tips; the tip shows on hover as text with an icon and
        // asks for no confirmation.
        TipsSupport control = (TipsSupport) this.getControl("parent");
        control.addTips(tips);
    }

}
