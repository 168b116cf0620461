// Stand-in for the platform's metadata service: the entity type of an entity, from forms.json.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entityType(entityNumber);
    }
}
