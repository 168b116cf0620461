// Stand-in for the platform's main entity type of a form or entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the head. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /** The fields of the head and of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        getProperties().stream().filter(p -> p instanceof EntryProp)
                .forEach(p -> ((EntryProp) p).getItemType().getProperties().forEach(f -> fields.putIfAbsent(f.getName(), f)));
        return fields;
    }

    public void registerSimpleProperty(DynamicProperty property) {
        addProperty(property);
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The app of the entity: the prefix of its number, as "homs" of "homs_orgbatchchgbill". */
    public String getAppId() {
        String name = getName();
        return name == null || !name.contains("_") ? name : name.substring(0, name.indexOf('_'));
    }
}
