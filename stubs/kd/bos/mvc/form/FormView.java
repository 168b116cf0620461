// Stand-in for the platform's form view. One view per opened form: it creates the plug-ins that
// the form's metadata names (one instance each for the form's life), runs the opening events,
// holds the model, the page cache and the controls, and carries out what a plug-in asks of the
// form (messages, child forms, confirm boxes, operations, closing) through the stand-in host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Metadata;
import host.Print;
import host.Services;
import host.Store;
import host.Values;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private final Map<String, Long> clientCallBacks = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private FormView f7Opener;
    private String f7Field;
    private int f7Row;
    private int[] selectedEntryRows = new int[0];

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /** The form id whose metadata names the plug-ins, entity and controls. */
    protected String metadataId() {
        return parameter.getFormId();
    }

    protected List<String> pluginNames() {
        return Metadata.plugins(metadataId(), false);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    protected void each(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Runs the opening events; false when preOpenForm cancelled the opening. */
    public boolean open() {
        for (String name : pluginNames()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        each(IFormPlugin::initialize);
        each(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        each(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            Host.print("error: " + preOpen.getCancelMessage());
            return false;
        }
        Host.print(openedLine());
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter, new ArrayList<>());
        each(p -> p.loadCustomControlMetas(metas));
        printControls(metas.getItems());
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, Metadata.entityType(metadataId()));
        each(p -> p.getEntityType(entityType));
        MainEntityType type = entityType.getNewEntityType() != null ? entityType.getNewEntityType()
                : entityType.getOriginalEntityType();
        model = new AbstractFormDataModel(type, this::firePropertyChanged);
        loadData();
        beforeBind();
        each(p -> p.beforeBindData(new EventObject(this)));
        each(p -> p.afterBindData(new EventObject(this)));
        afterBind();
        return true;
    }

    /** A new record, the record of the show parameter's pk, or a copy of it ("iscopy"). */
    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject record = pk == null ? null : Store.loadReference(metadataId(), pk);
        boolean copy = record != null && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        if (record != null && !copy) {
            model.setDataEntity(record);
            each(p -> p.afterLoadData(new EventObject(this)));
        } else {
            // The new record is still being created: values set now fire no propertyChanged.
            if (copy) {
                // A copy: the record without its id, no system preset, its entry rows new rows.
                record.set("id", 0L);
                if (record.containsProperty("issyspreset")) {
                    record.set("issyspreset", false);
                }
                for (Object property : record.getDataEntityType().getProperties()) {
                    if (property instanceof EntryProp) {
                        record.getDynamicObjectCollection(((EntryProp) property).getName()).forEach(row -> row.set("id", 0L));
                    }
                }
                model.setDataEntity(record);
            } else {
                createNewData();
            }
            model.beginInit();
            each(p -> p.afterCreateNewData(new EventObject(this)));
            model.endInit();
        }
    }

    /** A new record for the form, with the defaults of its metadata. */
    protected void createNewData() {
        model.createNewData();
        // A default of an entry field is its new rows' value, not the head's.
        Metadata.defaults(metadataId()).forEach((field, value) -> {
            if (model.getProperty(field) == null || model.getDataEntityType().getProperty(field) != null) {
                model.getDataEntity().set(field, value);
            }
        });
    }

    protected void beforeBind() {
    }

    protected void afterBind() {
    }

    private String openedLine() {
        StringBuilder line = new StringBuilder("opened " + parameter.getFormId());
        if (parameter instanceof ListShowParameter) {
            line.append(" of ").append(((ListShowParameter) parameter).getBillFormId());
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            line.append(" pk=").append(((BillShowParameter) parameter).getPkId());
        }
        if (parameter.getCaption() != null) {
            line.append(" \"").append(parameter.getCaption()).append('"');
        }
        if (!parameter.getCustomParams().isEmpty()) {
            line.append(' ').append(JSON.toJSONString(parameter.getCustomParams()));
        }
        return line.toString();
    }

    @SuppressWarnings("unchecked")
    private void printControls(List<Map<String, Object>> items) {
        for (Map<String, Object> panel : items) {
            List<String> shown = new ArrayList<>();
            for (Map<String, Object> item : (List<Map<String, Object>>) panel.get("items")) {
                Map<String, Object> editor = (Map<String, Object>) item.get("item");
                shown.add((editor == null ? "control" : editor.get("type")) + " " + item.get("key") + " "
                        + item.get("name"));
            }
            Host.print("controls " + panel.get("id") + ": " + String.join(", ", shown));
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = createControl(k);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    /**
     * Only the control types tested below are built here; any other key gives a FieldEdit when it
     * names a field and a plain Control otherwise, whereas the platform builds each control as its
     * metadata declares it.
     */
    protected Control createControl(String key) {
        String type = Metadata.controlType(metadataId(), key);
        if ("treemenu".equals(type)) {
            return new TreeMenu();
        }
        if ("tab".equals(type)) {
            return new Tab();
        }
        if ("toolbar".equals(type) || Metadata.isToolbar(metadataId(), key)) {
            return new Toolbar();
        }
        if ("label".equals(type)) {
            return new Label();
        }
        if ("button".equals(type)) {
            return new Button();
        }
        if ("html".equals(type)) {
            return new Html();
        }
        if ("wizard".equals(type)) {
            return new Wizard(Metadata.steps(metadataId(), key));
        }
        if ("customcontrol".equals(type)) {
            return new CustomControl();
        }
        if ("filtercontainer".equals(type)) {
            return new FilterContainer();
        }
        if ("container".equals(type)) {
            return new Container();
        }
        if ("splitcontainer".equals(type)) {
            return new SplitContainer();
        }
        if ("rulecondition".equals(type)) {
            return new RuleCondition();
        }
        if ("anchor".equals(type)) {
            return new AnchorControl();
        }
        if ("attachmentpanel".equals(type)) {
            return new AttachmentPanel();
        }
        DynamicProperty property = fieldProperty(Metadata.entityType(metadataId()), key);
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        return property != null ? new FieldEdit() : new Control();
    }

    /** The entry that holds a field of an entry. */
    private String entryOf(String field) {
        for (Object property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(field) != null) {
                return ((EntryProp) property).getName();
            }
        }
        return null;
    }

    /** A field of the head, or of an entry of the form. */
    private static DynamicProperty fieldProperty(MainEntityType type, String key) {
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            for (Object entry : type.getProperties()) {
                if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(key) != null) {
                    return ((EntryProp) entry).getItemType().getProperty(key);
                }
            }
        }
        return property;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            // Front-end actions (control property updates) have no effect on this host.
            return (T) (IClientViewProxy) (action, param) -> {
            };
        }
        // Any service type other than the client proxy and the page cache gives null here, while
        // the platform's view supplies further services through this call.
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Visibility and enable are only recorded in the states map, where show, fieldOwner
            // and controlOwner read them; nothing reaches a client, whereas the platform hides,
            // shows or locks the control on the page.
            states.put(key + " visible", String.valueOf(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put(key + " enable", String.valueOf(enable));
        }
    }

    /** A field of one entry row; shown as "key#row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        setEnable(enable, Arrays.stream(keys).map(key -> key + "#" + row).toArray(String[]::new));
    }

    @Override
    public void showForm(FormShowParameter child) {
        // Custom params reach the child after a JSON round trip, as on the platform (dates as text);
        // a Long comes back a Long, as the platform keeps it.
        Map<String, Object> given = child.getCustomParams();
        JSONObject params = JSON.parseObject(JSON.toJSONStringWithDateFormat(given, "yyyy-MM-dd HH:mm:ss"));
        given.forEach((key, value) -> {
            if (value instanceof Long) {
                params.put(key, value);
            }
        });
        child.setCustomParams(params);
        child.setParentPageId(getPageId());
        if (child.getOpenStyle().getShowType() == ShowType.InContainer) {
            // A container shows one form: the one shown in it before is closed.
            FormView shown = Host.shownIn(this, child.getOpenStyle().getTargetKey());
            if (shown != null) {
                shown.close();
            }
        }
        FormView opened = Host.open(child, this);
        if (opened != null && child.getOpenStyle().getShowType() == ShowType.InCurrentForm && !closed) {
            // The child replaces this page.
            closed = true;
            Host.closed(this);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored here; on the platform they choose the buttons of the confirm
        // box.
        Host.confirm(this, message, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        // The options and the confirm type are ignored here, unlike the platform, where they set
        // how the box looks and which buttons it has.
        Host.confirm(this, message, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The options, type and button names are ignored, and no custom value goes to the host;
        // the platform labels the box's buttons with the given names.
        Host.confirm(this, message, detail, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // The options, type and button names are ignored here; only the message, detail, listener
        // and custom value reach the host.
        Host.confirm(this, message, detail, listener, customValue);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Object buttonNames, String customValue) {
        Host.confirm(this, message, detail, listener, customValue);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public String getEntityId() {
        return metadataId();
    }

    /** The outermost opener of this form. */
    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    /** No client here: what a plug-in asked of another view has already been done. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showFieldTip(FieldTip tip) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Host.print("title: " + title.getLocaleValue());
    }

    @Override
    public void updateView(String key) {
    }

    /** The entry rows the user selected (the runner's "select" on a form). */
    public int[] getSelectedEntryRows() {
        return selectedEntryRows;
    }

    public void userSelectEntryRows(int[] rows) {
        selectedEntryRows = rows;
    }

    @Override
    public void showMessage(String message) {
        Host.print("message: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        // The show time is ignored here; the platform keeps the tip on screen for that many
        // milliseconds.
        showTipNotification(message);
    }

    /** The show parameter is kept live between events; nothing is left to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        // No check of unsaved changes is made here, while the platform asks before closing a form
        // whose data changed, unless a plug-in turns that check off on the event.
        each(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel() || closed) {
            // Cancelled, or closed meanwhile by what beforeClosed did (a parent closing its embedded forms).
            return;
        }
        closed = true;
        Host.closed(this);
        each(p -> p.pageRelease(new EventObject(this)));
        Host.embedded(this).forEach(FormView::close);
        if (returnData != null) {
            Host.print("returned: " + Host.json(returnData));
        }
        if (f7Opener != null) {
            if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                boolean multi = Metadata.entityType(f7Opener.metadataId()).getProperty(f7Field) instanceof MulBasedataProp;
                f7Opener.model.setValue(f7Field, multi ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue(), f7Row);
            }
            return;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            // Every plug-in of the opener hears of it (each picks its own action ids), unless the
            // callback names one plug-in class.
            parent.each(p -> {
                if (callBack.getPluginName() == null || p.getClass().getName().equals(callBack.getPluginName())) {
                    p.closedCallBack(closedEvent);
                }
            });
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation, the platform's standard operation of its type (a
     * "donothing" type does nothing itself), the operation service plug-ins that the metadata
     * names ("opplugins") with the option, then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Metadata.operationType(metadataId(), operateKey);
        FormOperate operate = "donothing".equals(type) ? new Donothing(operateKey, type, this)
                : new FormOperate(operateKey, type, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        // The operation's service plug-ins begin its transaction, before the operation's own work (none
        // when a save or submit leaves a must-input field empty).
        boolean saving = "save".equals(operate.getType()) || "submit".equals(operate.getType());
        // Each service plug-in is created anew and hears only beginOperationTransaction, while the
        // platform also raises its other events, such as onAddValidators and
        // endOperationTransaction.
        for (String name : saving && mustInputMissing() != null ? Collections.<String>emptyList()
                : Metadata.operationPlugins(metadataId(), operateKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey,
                        new DynamicObject[] {model.getDataEntity()}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        runOperation(operate.getType(), result);
        String service = Metadata.operationService(metadataId(), operateKey);
        if (service != null && result.isSuccess()) {
            Services.invoke(service.substring(0, service.indexOf('.')), service.substring(service.indexOf('.') + 1),
                    new Object[] {serviceArgument(result)});
        }
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** What an operation's service of another module ("opservices") takes: the form's record. */
    protected Object serviceArgument(OperationResult result) {
        return model.getDataEntity();
    }

    /** Sends the model to the client: the data is bound anew (beforeBindData, afterBindData). */
    @Override
    public void updateView() {
        each(p -> p.beforeBindData(new EventObject(this)));
        each(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The message for the first must-input field (of the metadata, or set by the code) left empty, or null. */
    private String mustInputMissing() {
        Map<String, Boolean> mustInput = new HashMap<>();
        controls.forEach((key, control) -> {
            if (control instanceof FieldEdit && ((FieldEdit) control).getMustInput() != null) {
                mustInput.put(key, ((FieldEdit) control).getMustInput());
            }
        });
        return OperationServiceImpl.mustInputMessage(model.getDataEntity(), mustInput);
    }

    /**
     * The platform's standard operations on the form's record; any other type does nothing. A save or
     * submit refuses a record that leaves a must-input field empty.
     */
    protected void runOperation(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        String entity = model.getDataEntityType().getName();
        switch (type) {
            case "enable":
            case "disable":
                data.set("enable", "enable".equals(type) ? "1" : "0");
                save(data, result);
                break;
            case "audit":
                // Audit sets status C from any status here, without the platform's check that the
                // record was submitted first.
                data.set("status", "C");
                save(data, result);
                break;
            case "save":
            // Submit only saves here and leaves the status as it is, unlike the platform's submit,
            // which also marks the record as submitted.
            case "submit":
                String missing = mustInputMissing();
                if (missing != null) {
                    result.setSuccess(false);
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(data.getPkValue(), missing));
                    showErrorNotification(missing);
                    break;
                }
                save(data, result);
                break;
            case "delete":
                deleteRecord(entity, data.getPkValue(), result);
                break;
            case "modify":
                parameter.setStatus(OperationStatus.EDIT);
                break;
            case "refresh":
                DynamicObject stored = Store.loadReference(entity, data.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    each(p -> p.afterLoadData(new EventObject(this)));
                    each(p -> p.beforeBindData(new EventObject(this)));
                    each(p -> p.afterBindData(new EventObject(this)));
                } else if (Values.toLong(data.getPkValue()) == 0L) {
                    // A record not saved yet is created anew and bound again.
                    createNewData();
                    model.beginInit();
                    each(p -> p.afterCreateNewData(new EventObject(this)));
                    model.endInit();
                    each(p -> p.beforeBindData(new EventObject(this)));
                    each(p -> p.afterBindData(new EventObject(this)));
                }
                break;
            case "printpreview":
                Print.preview(metadataId(), data.getPkValue());
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    private void save(DynamicObject data, OperationResult result) {
        saveRecord(data, result);
        model.setDataChanged(false);
    }

    protected static void saveRecord(DynamicObject record, OperationResult result) {
        long id = Store.save(record);
        result.getSuccessPkIds().add(id);
        Host.print("saved " + record.getDataEntityType().getName() + " " + id);
    }

    /** Deletes the record; base data that another stored record refers to is refused. */
    protected static void deleteRecord(String entity, Object id, OperationResult result) {
        DynamicObject referrer = "base".equals(Metadata.kind(entity)) ? Store.referrer(entity, id) : null;
        if (referrer != null) {
            result.setSuccess(false);
            Host.print("error: " + Host.format(Store.loadReference(entity, id)) + "：已被 "
                    + referrer.getDataEntityType().getName() + " " + Host.format(referrer) + " 引用，不能删除。");
        } else if (Store.delete(entity, id)) {
            Host.print("deleted " + entity + " " + id);
            result.getSuccessPkIds().add(id);
        }
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The due time is the host clock plus the delay, and the callback runs only when the
        // runner calls fireClientCallBacks, while on the platform the client calls back by itself
        // after the delay.
        clientCallBacks.put(name, Host.now() + milliseconds);
    }

    /** Stand-in only: runs the client callbacks due by the host's clock; false when none was due. */
    public boolean fireClientCallBacks() {
        String due = clientCallBacks.entrySet().stream().filter(c -> c.getValue() <= Host.now())
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (due == null || closed) {
            return false;
        }
        clientCallBacks.remove(due);
        ClientCallBackEvent event = new ClientCallBackEvent(this, due);
        each(p -> p.clientCallBack(event));
        return true;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        // Each entry is only recorded as a state named "key name", which show prints; the platform
        // sends the new metadata to the client's control.
        config.forEach((name, value) -> states.put(key + " " + name, String.valueOf(value)));
    }

    // ---- what the user does (called by the runner)

    public void userSetValue(String key, String value, int row) {
        FormView target = fieldOwner(key);
        target.model.setValue(key, value, row);
    }

    /** The form that shows a field or control: this one, or a form shown in one of its containers. */
    protected FormView fieldOwner(String key) {
        if (fieldProperty(model.getDataEntityType(), key) != null || states.keySet().stream()
                .anyMatch(state -> state.startsWith(key + " "))) {
            return this;
        }
        return Host.embedded(this).stream().filter(v -> fieldProperty(v.model.getDataEntityType(), key) != null
                || v.states.keySet().stream().anyMatch(state -> state.startsWith(key + " "))).findFirst().orElse(this);
    }

    /** The form that has a control: this one, or a form shown in one of its containers. */
    protected FormView controlOwner(String key) {
        if (controls.containsKey(key) || states.keySet().stream().anyMatch(state -> state.startsWith(key + " "))) {
            return this;
        }
        return Host.embedded(this).stream().filter(v -> v.controlOwner(key) == v).findFirst().orElse(this);
    }

    public void userClick(String key) {
        String toolbar = Metadata.toolbarOf(metadataId(), key);
        if (toolbar != null) {
            ((Toolbar) getControl(toolbar)).itemClick(key);
            invokeOperation(key);
            return;
        }
        String type = Metadata.controlType(metadataId(), key);
        if (type != null && type.startsWith("tab:")) {
            // A page of a tab control ("tab:TABKEY"): the user selects it.
            ((Tab) getControl(type.substring(4))).selectTab(key);
            return;
        }
        controlOwner(key).getControl(key).click();
    }

    public void userCustomEvent(String key, String name, String args) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), key, name, args);
        each(p -> p.customEvent(event));
    }

    /** A click on a node of the form's tree menu, or else of its tree. */
    public void userNodeClick(String nodeId) {
        Control menu = controls.values().stream().filter(c -> c instanceof TreeMenu).findFirst().orElse(null);
        if (menu != null) {
            ((TreeMenu) menu).treeMenuClick(nodeId);
            return;
        }
        TreeNodeEvent event = new TreeNodeEvent(treeEventSource(), nodeId);
        each(p -> {
            if (p instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) p).treeNodeClick(event);
            }
        });
    }

    /** The source of the tree node events of the form. */
    protected Object treeEventSource() {
        return this;
    }

    public void userExpand(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(treeEventSource(), nodeId);
        each(p -> {
            if (p instanceof TreeNodeQueryListener) {
                ((TreeNodeQueryListener) p).queryTreeNodeChildren(event);
            }
        });
    }

    public void userSearch(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        each(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).search(event);
            }
        });
    }

    public void userF7(String field, int row) {
        if (fieldOwner(field) != this) {
            fieldOwner(field).userF7(field, row);
            return;
        }
        DynamicProperty property = fieldProperty(model.getDataEntityType(), field);
        String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null;
        if (entity == null) {
            Host.print("error: " + field + " is not a base-data field");
            return;
        }
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(entity);
        picker.setLookUp(true);
        picker.setMultiSelect(property instanceof MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(field), property, row, picker);
        ((BasedataEdit) getControl(field)).beforeF7Select(event);
        if (event.isCancel()) {
            return;
        }
        List<QFilter> filters = picker.getListFilterParameter().getQFilters();
        filters.addAll(event.getCustomQFilters());
        Host.print("f7 " + field + " filters: " + filters);
        FormView view = Host.open(picker, this);
        if (view != null) {
            view.f7Opener = this;
            view.f7Field = field;
            view.f7Row = row;
        }
    }

    /** Prints model values (all when no key is given), or what was shown of a control. */
    public void show(List<String> keys) {
        DynamicObject data = model.getDataEntity();
        for (String key : keys.isEmpty() ? new ArrayList<>(data.keySet()) : keys) {
            // "@FIELD" shows the field's control (visibility, enable, must-input, tips), not its value.
            boolean control = key.startsWith("@");
            String name = control ? key.substring(1) : key;
            if (!data.containsProperty(name) && fieldOwner(name) != this) {
                // a field or control of a form shown in a container of this one ("@FIELD" too)
                fieldOwner(name).show(Collections.singletonList(key));
            } else if (!control && !data.containsProperty(name) && controlOwner(name) != this) {
                controlOwner(name).show(Collections.singletonList(name));
            } else if (!control && data.containsProperty(name)) {
                Host.print(name + " = " + Host.format(data.get(name)));
            } else if (!control && model.getProperty(name) != null) {
                // A field of an entry: its value in each row.
                List<Object> values = new ArrayList<>();
                for (int row = 0; row < model.getEntryRowCount(entryOf(name)); row++) {
                    values.add(model.getValue(name, row));
                }
                Host.print(name + " = " + Host.format(values));
            } else {
                String enable = states.get(name + " enable");
                StringBuilder other = new StringBuilder();
                states.forEach((state, value) -> {
                    if (state.startsWith(name + " ") && !state.endsWith(" visible") && !state.endsWith(" enable")) {
                        other.append(' ').append(state.substring(name.length() + 1)).append('=').append(value);
                    }
                });
                Host.print(name + ": visible=" + states.getOrDefault(name + " visible", "true")
                        + (enable == null ? "" : " enable=" + enable) + other
                        + (controls.containsKey(name) ? controls.get(name).shown() : ""));
            }
        }
    }
}
