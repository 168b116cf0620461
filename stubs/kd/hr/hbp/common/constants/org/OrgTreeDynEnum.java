// Stand-in for the HR base platform's org-tree entities (vendor module).
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    ADMIN_STRUCT("haos_adminorgstruct"), ADMIN_MAIN_ENTITY("haos_adminorgdetail");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
