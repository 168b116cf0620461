// Stand-in for the platform's main entity type of a form or entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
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
