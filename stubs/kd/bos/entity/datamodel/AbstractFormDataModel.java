// Stand-in for the platform's form data model: the form's record. setValue converts to the
// field's type (a base-data field given an id or a record loads the record) and fires
// propertyChanged to the form's plug-ins with old and new value, except between beginInit() and
// endInit(). A field of an entry is set on the given row.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType entityType;
    private final Consumer<PropertyChangedArgs> changeListener;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Set<String> changedFields = new LinkedHashSet<>();
    private boolean dataLoaded;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(MainEntityType entityType, Consumer<PropertyChangedArgs> changeListener) {
        this.entityType = entityType;
        this.changeListener = changeListener;
        this.dataEntity = new DynamicObject(entityType);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Stand-in only: the record a form opened with. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
        this.changedFields.clear();
        this.dataLoaded = true;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
    }

    /** A field of the head or of an entry; null for an unknown field. */
    @Override
    public DynamicProperty getProperty(String key) {
        EntryProp entry = entryOf(key);
        return (entry == null ? entityType : entry.getItemType()).getProperty(key);
    }

    /** The entry that holds the field, or null when the field is on the head. */
    private EntryProp entryOf(String key) {
        if (entityType.getProperty(key) != null) {
            return null;
        }
        for (Object property : entityType.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        EntryProp entry = entryOf(key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry.getName()).get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    /** A field of an entry is set on the entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object oldValue = owner.get(key);
        owner.set(key, loaded(owner, key, value));
        Object newValue = owner.get(key);
        dataChanged = true;
        if (initDepth == 0 && !Objects.equals(Values.plain(oldValue), Values.plain(newValue))) {
            changedFields.add(key);
            DynamicProperty property = owner.getDynamicObjectType().getProperty(key);
            IDataEntityProperty changed = property;
            if (changed == null) {
                DynamicProperty untyped = new DynamicProperty();
                untyped.setName(key);
                changed = untyped;
            }
            dataEntity.getDataEntityState().setBizChanged(changed);
            changeListener.accept(new PropertyChangedArgs(this, changed,
                    new ChangeData[] {new ChangeData(row, owner, oldValue, newValue)}));
        }
    }

    /** A record given to a base-data field: the stored record of its id (the given one when not stored). */
    private static Object loaded(DynamicObject owner, String key, Object value) {
        DynamicProperty property = owner.getDynamicObjectType().getProperty(key);
        if (!(value instanceof DynamicObject) || !(property instanceof BasedataProp)) {
            return value;
        }
        DynamicObject stored = Store.loadReference(((BasedataProp) property).getBaseEntityId(),
                ((DynamicObject) value).getPkValue());
        return stored == null ? value : stored;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** The row last created in the entry (0 when none was). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** The rows are filled as loaded data: no propertyChanged. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
            Object[] cells = values.getRows().get(i);
            for (int f = 0; f < values.getFields().size() && f < cells.length; f++) {
                row.set(values.getFields().get(f), cells[f]);
            }
        }
        return rows;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
            dataEntity.getDataEntityState().clearBizChanged();
        }
    }

    /** The labels of the fields changed since the data was loaded or last taken as unchanged, one a line. */
    @Override
    public String getChangeDesc() {
        return changedFields.stream().map(key -> {
            DynamicProperty property = entityType.getProperty(key);
            return property == null ? key : property.getDisplayName().getLocaleValue();
        }).collect(Collectors.joining("\n"));
    }
}
