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
}
