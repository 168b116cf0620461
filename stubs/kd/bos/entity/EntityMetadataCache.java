// Stand-in for the platform's entity metadata cache: an entity's type from the form metadata.
package kd.bos.entity;

import host.Metadata;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entityType(entityNumber);
    }
}
