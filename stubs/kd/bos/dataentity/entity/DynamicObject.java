// Stand-in for the platform's DynamicObject: a record of values by property name. Typed
// properties convert what is set and load references when read; a dotted name reads through
// references and gives null when a link is missing; a query row holds its values under the
// names (or aliases) that were selected.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object property : type.getProperties()) {
            if (property instanceof DynamicProperty) {
                DynamicProperty p = (DynamicProperty) property;
                Object value = p.defaultValue(this);
                if (value != null) {
                    values.put(p.getName(), value);
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** Stand-in only: the names of the values this record holds. */
    public Set<String> keySet() {
        return values.keySet();
    }

    /** Stand-in only: the value as held, a reference not loaded. */
    public Object getStored(String name) {
        return values.get(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object stored = values.get(name);
            DynamicProperty property = type.getProperty(name);
            if (property == null) {
                return stored;
            }
            Object read = property.read(stored, this);
            if (read != stored && read != null) {
                values.put(name, read);
            }
            return read;
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            Object value = property.defaultValue(this);
            if (value != null) {
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // A flat query row holds a reference as its id.
            return head != null && "id".equals(rest) ? head : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        values.put(name, property == null ? value : property.convert(value, this));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) value).forEach((k, v) -> text.setItem(String.valueOf(k), Values.toStr(v)));
            return text;
        }
        return new LocaleString(Values.toStr(value));
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
