// Stand-in for the platform's list view ("bos_list", or the picker "bos_listf7") of an entity:
// the list plug-ins of the entity's metadata, the filter panel, the rows that pass the filters
// (base data hides disabled rows unless "isshowdisabled" is ticked), row selection, and the
// standard list operations on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import host.Host;
import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final ITreeListView treeListView;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean showDisabled;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        this.treeListView = Metadata.list(getBillFormId()).getBooleanValue("tree") ? new TreeListView() : null;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected String metadataId() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginNames() {
        return Metadata.plugins(getBillFormId(), true);
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("filtercontainerap".equals(key)) {
            return new FilterContainer();
        }
        return super.createControl(key);
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p)
                .collect(Collectors.toList());
    }

    @Override
    protected void loadData() {
        model.createNewData();
    }

    @Override
    protected void beforeBind() {
        if (treeListView != null) {
            plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin)
                    .forEach(p -> ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this)));
        }
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = Metadata.list(getBillFormId()).getJSONArray("filters");
        if (names != null) {
            names.forEach(name -> columns.add(new CommonFilterColumn(String.valueOf(name))));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        for (FilterColumn column : columns) {
            List<ComboItem> items = ((CommonFilterColumn) column).getComboItems();
            if (!items.isEmpty()) {
                Host.print("filter " + column.getFieldName() + ": " + items.stream()
                        .map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.joining(", ")));
            }
        }
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    /** The rows the list shows now: its filters, then the plug-ins' setFilter. */
    public DynamicObject[] rows() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        if ("base".equals(Metadata.kind(getBillFormId())) && !showDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        listPlugins().forEach(p -> p.setFilter(event));
        return Store.load(getBillFormId(), event.getQFilters().toArray(new QFilter[0]), event.getOrderBy(), 0);
    }

    @Override
    public void refresh() {
        DynamicObject[] rows = rows();
        List<Object> columns = Metadata.list(getBillFormId()).getJSONArray("columns");
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (Object column : columns == null ? Arrays.asList("number", "name") : columns) {
                cells.add(Host.format(row.get(String.valueOf(column))));
            }
            shown.add(String.join(" ", cells));
        }
        Host.print("list " + getBillFormId() + " (" + rows.length + "): " + String.join("; ", shown));
    }

    /** The user selects rows by id. */
    public void select(List<String> ids) {
        selectedRows.clear();
        for (String id : ids) {
            DynamicObject record = Store.loadReference(getBillFormId(), id);
            ListSelectedRow row = new ListSelectedRow(Values.toLong(id));
            if (record != null) {
                row.setNumber(record.getString("number"));
                row.setName(record.getString("name"));
            }
            selectedRows.add(row);
        }
    }

    @Override
    public void userSetValue(String key, String value, int row) {
        if ("isshowdisabled".equals(key)) {
            showDisabled = Values.toBoolean(value);
            refresh();
            return;
        }
        super.userSetValue(key, value, row);
    }

    @Override
    public void show(List<String> keys) {
        if (keys.isEmpty()) {
            refresh();
            return;
        }
        super.show(keys);
    }

    @Override
    protected void runOperation(String type, OperationResult result) {
        switch (type) {
            case "refresh":
                refresh();
                break;
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                break;
            case "modify":
            case "view":
                if (requireSelection(result)) {
                    showBill(selectedRows.get(0).getPrimaryKeyValue(),
                            "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                break;
            case "enable":
            case "disable":
            case "delete":
                if (requireSelection(result)) {
                    for (ListSelectedRow row : selectedRows) {
                        changeRow(type, row.getPrimaryKeyValue(), result);
                    }
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    private boolean requireSelection(OperationResult result) {
        if (selectedRows.isEmpty()) {
            result.setSuccess(false);
            showErrorNotification("请选择要执行操作的数据。");
            return false;
        }
        return true;
    }

    private void changeRow(String type, Object id, OperationResult result) {
        if ("delete".equals(type)) {
            deleteRecord(getBillFormId(), id, result);
            return;
        }
        DynamicObject record = Store.loadReference(getBillFormId(), id);
        if (record != null) {
            record.set("enable", "enable".equals(type) ? "1" : "0");
            saveRecord(record, result);
        }
    }

    /** Opens a row's form (or a new one) as the list does: beforeShowBill first. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = "bill".equals(Metadata.kind(getBillFormId())) ? new BillShowParameter()
                : new BaseShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(status);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }
}
