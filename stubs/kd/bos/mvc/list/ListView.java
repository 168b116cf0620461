// Stand-in for the platform's list view ("bos_list", or the picker "bos_listf7") of an entity:
// the list plug-ins of the entity's metadata, the filter panel, the rows that pass the filters
// (base data hides disabled rows unless "isshowdisabled" is ticked), row selection, and the
// standard list operations on the selected rows (copy: the row opens in its bill as a new record).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.HyperLinkClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListOperationColumn;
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
    private String orderBys;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        this.treeListView = Metadata.list(getBillFormId()).getBooleanValue("tree") ? new TreeListView(this) : null;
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

    /** A tree list's node events come from its tree control. */
    @Override
    protected Object treeEventSource() {
        return treeListView == null ? this : treeListView.getTreeView();
    }

    @Override
    protected Control createControl(String key) {
        if ("treeview".equals(key) && treeListView != null) {
            return new TreeView();
        }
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
        each(p -> p.afterCreateNewData(new EventObject(this)));
    }

    @Override
    protected void beforeBind() {
        if (treeListView != null) {
            plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin)
                    .forEach(p -> ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this)));
        }
        // The list's operation columns ("opcolumns"): one a plug-in removes is not shown.
        List<IListColumn> listColumns = new ArrayList<>();
        JSONArray opColumns = Metadata.list(getBillFormId()).getJSONArray("opcolumns");
        if (opColumns != null) {
            opColumns.forEach(key -> listColumns.add(new ListOperationColumn(String.valueOf(key))));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(columnArgs));
        if (opColumns != null) {
            opColumns.stream().map(String::valueOf).filter(key -> listColumns.stream().noneMatch(c -> c.getKey().equals(key)))
                    .forEach(key -> setVisible(false, key));
        }
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = Metadata.list(getBillFormId()).getJSONArray("filters");
        if (names != null) {
            names.forEach(name -> columns.add(Metadata.entityType(getBillFormId())
                    .getProperty(String.valueOf(name).split("\\.")[0]) instanceof BasedataProp
                    ? new CommonBaseDataFilterColumn(String.valueOf(name)) : new CommonFilterColumn(String.valueOf(name))));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, columns);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        // In this stub the filter columns' combo items and default values are only printed and
        // never reach rows(), whereas the platform's filter panel applies a column's default
        // values to the list.
        for (FilterColumn column : columns) {
            List<ComboItem> items = ((CommonFilterColumn) column).getComboItems();
            if (!items.isEmpty()) {
                Host.print("filter " + column.getFieldName() + ": " + items.stream()
                        .map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.joining(", ")));
            }
            Object defaults = column.getDefaultValues() != null ? Arrays.asList(column.getDefaultValues())
                    : column instanceof CommonBaseDataFilterColumn
                    ? ((CommonBaseDataFilterColumn) column).getConstantDefaultValue() : null;
            if (defaults != null) {
                Host.print("filter " + column.getFieldName() + ": default " + defaults);
            }
        }
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    /** The rows the list shows now: its filters, then the plug-ins' setFilter and data provider. */
    public DynamicObject[] rows() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        // A list form of its own in the metadata (not the entity's bos_list or bos_listf7) has its own fixed filters.
        String listForm = Metadata.form(parameter.getFormId()) == null ? getBillFormId() : parameter.getFormId();
        filters.addAll(Metadata.where(listForm));
        if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        if ("base".equals(Metadata.kind(getBillFormId())) && !showDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        listPlugins().forEach(p -> p.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider()
                : args.getListDataProvider();
        provider.setQueryBuilder(new QueryBuilder(all, event.getOrderBy()));
        QueryBuilder query = provider.getQueryBuilder();
        orderBys = query.getOrderBys();
        return Store.load(getBillFormId(), query.getFilters().toArray(new QFilter[0]), orderBys, 0);
    }

    /**
     * Shows the rows: one a record, or one a row of the entry that a column ("entry.field") shows,
     * in the query's order. The plug-ins see the page (beforePackageData) and may format each cell
     * (packageData).
     */
    @Override
    public void refresh() {
        DynamicObject[] records = rows();
        List<Object> shownColumns = Metadata.list(getBillFormId()).getJSONArray("columns");
        List<String> columns = new ArrayList<>();
        (shownColumns == null ? Arrays.asList("number", "name") : shownColumns).forEach(c -> columns.add(String.valueOf(c)));
        DynamicObjectType entityType = Metadata.entityType(getBillFormId());
        String entry = columns.stream().filter(c -> c.contains("."))
                .map(c -> c.substring(0, c.indexOf('.'))).filter(e -> entityType.getProperty(e) instanceof EntryProp)
                .findFirst().orElse(null);
        List<DynamicObject[]> lines = new ArrayList<>();
        for (DynamicObject record : records) {
            DynamicObjectCollection entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                lines.add(new DynamicObject[] {record, null});
            } else {
                entryRows.forEach(entryRow -> lines.add(new DynamicObject[] {record, entryRow}));
            }
        }
        sort(lines, entry);
        DynamicObjectType pageType = new DynamicObjectType(getBillFormId());
        List<String> names = new ArrayList<>(columns);
        names.add(0, "id");
        // Fields the list queries but does not show ("hidden" of the list metadata).
        JSONArray hidden = Metadata.list(getBillFormId()).getJSONArray("hidden");
        if (hidden != null) {
            hidden.forEach(name -> names.add(String.valueOf(name)));
        }
        if (entry != null) {
            names.add(entry + ".id");
        }
        names.forEach(name -> {
            DynamicProperty property = new DynamicProperty();
            property.setName(name);
            pageType.addProperty(property);
        });
        DynamicObjectCollection page = new DynamicObjectCollection(pageType, null);
        for (DynamicObject[] line : lines) {
            DynamicObject row = page.addNew();
            names.forEach(name -> row.set(name, value(line, name, entry)));
        }
        listPlugins().forEach(p -> p.beforePackageData(new BeforePackageDataEvent(this, page)));
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : page) {
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                String key = entry != null && column.startsWith(entry + ".") ? column.substring(entry.length() + 1) : column;
                DynamicProperty property = key.equals(column) ? entityType.getProperty(column)
                        : ((EntryProp) entityType.getProperty(entry)).getItemType().getProperty(key);
                AbstractColumnDesc desc = property == null || property instanceof TextProp ? new TextColumnDesc(key, key)
                        : new AbstractColumnDesc(key, key) { };
                PackageDataEvent event = new PackageDataEvent(desc, row);
                listPlugins().forEach(p -> p.packageData(event));
                cells.add(event.getFormatValue() != null ? Host.format(event.getFormatValue()) : Host.format(row.get(column)));
            }
            shown.add(String.join(" ", cells));
        }
        // In this stub the page is printed as one line, whereas the platform shows it in the list
        // grid.
        Host.print("list " + getBillFormId() + " (" + page.size() + "): " + String.join("; ", shown));
    }

    /** A value of a line (record, entry row or null): a path into the entry reads the entry row. */
    private static Object value(DynamicObject[] line, String path, String entry) {
        if (entry != null && path.startsWith(entry + ".")) {
            return line[1] == null ? null : line[1].get(path.substring(entry.length() + 1));
        }
        return line[0].get(path);
    }

    private void sort(List<DynamicObject[]> lines, String entry) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject[]> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject[]> next = (a, b) -> Values.compare(value(a, words[0], entry), value(b, words[0], entry));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        lines.sort(order);
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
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

    /** A click on the list grid ("billlistap") is a hyperlink click on the row in focus. */
    @Override
    public void userClick(String key) {
        if (!"billlistap".equals(key)) {
            super.userClick(key);
            return;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(key)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && !selectedRows.isEmpty()) {
            showBill(selectedRows.get(0).getPrimaryKeyValue(), OperationStatus.VIEW);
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

    /** The picker of a filter column: the plug-ins add its filters, which are printed. */
    @Override
    public void userF7(String field, int row) {
        JSONArray names = Metadata.list(getBillFormId()).getJSONArray("filters");
        if (names == null || !names.contains(field)) {
            super.userF7(field, row);
            return;
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, new ArrayList<>());
        setFilter.setFieldName(field);
        listPlugins().forEach(p -> p.filterColumnSetFilter(setFilter));
        BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(this, field);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(before));
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        if (setFilter.getSpecialDataPermQFilter() != null) {
            filters.add(setFilter.getSpecialDataPermQFilter());
        }
        filters.addAll(before.getCustomQFilters());
        // In this stub no picker opens and the filters are only printed, whereas the platform
        // opens the picker form with these filters.
        Host.print("f7 " + field + " filters: " + filters);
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
            case "copy":
                if (requireSelection(result)) {
                    showBill(selectedRows.get(0).getPrimaryKeyValue(), OperationStatus.ADDNEW);
                }
                break;
            case "enable":
            case "disable":
            case "audit":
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
                // Any other operation runs on the selected rows.
                selectedRows.forEach(row -> result.getSuccessPkIds().add(row.getPrimaryKeyValue()));
                break;
        }
    }

    /** A list's operation service takes the ids of the rows the operation ran on. */
    @Override
    protected Object serviceArgument(OperationResult result) {
        return result.getSuccessPkIds();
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
            if ("audit".equals(type)) {
                record.set("status", "C");
            } else {
                record.set("enable", "enable".equals(type) ? "1" : "0");
            }
            saveRecord(record, result);
        }
    }

    /** Opens a row's form (a new one, or a copy of the row) as the list does: beforeShowBill first. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = "bill".equals(Metadata.kind(getBillFormId())) ? new BillShowParameter()
                : new BaseShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(status);
        if (pk != null && status == OperationStatus.ADDNEW) {
            // The platform's copy: the row opens in its bill as a new record.
            bill.setCustomParam("iscopy", true);
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }
}
