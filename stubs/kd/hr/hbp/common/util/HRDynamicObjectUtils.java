// Stand-in for the HR base platform's record helper (vendor module).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies the values of the target's properties that the source has too. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (source.containsProperty(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
