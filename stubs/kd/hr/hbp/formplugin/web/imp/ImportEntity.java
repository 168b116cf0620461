// Stand-in for the HR base platform's multi-sheet import (vendor module): one entity of a sheet
// of the import template, the sheet's main entity or one linked to it.
package kd.hr.hbp.formplugin.web.imp;

public class ImportEntity {

    private final String entityName;
    private final boolean mainEntity;
    private final boolean baseRef;
    private final String property;

    public ImportEntity(String entityName, boolean mainEntity, boolean baseRef, String property) {
        this.entityName = entityName;
        this.mainEntity = mainEntity;
        this.baseRef = baseRef;
        this.property = property;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public boolean isBaseRef() {
        return baseRef;
    }

    /** The property of this entity that links it to the main entity. */
    public String getProperty() {
        return property;
    }
}
