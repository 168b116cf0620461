// Stand-in for the platform's typed property. Subclasses convert a value set on a record to the
// field's type; a plain property keeps the value as given.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The field's label (forms.json "labels"), else its name. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value stored on the record when {@code value} is set on {@code owner}. */
    public Object convert(Object value, DynamicObject owner) {
        return value;
    }

    /** The value a new record holds (forms.json "defaults"). */
    public Object defaultValue(DynamicObject owner) {
        return defaultValue == null ? null : convert(defaultValue, owner);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The value read from the record, given the stored one (references load here). */
    public Object read(Object stored, DynamicObject owner) {
        return stored;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
