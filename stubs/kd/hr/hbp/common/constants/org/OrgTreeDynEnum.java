// Stand-in for the HR base platform's org tree entities (vendor module): the admin-org structure
// rows the tree is built from, and the admin orgs themselves.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    ADMIN_STRUCT("haos_adminorgstruct"),
    ADMIN_MAIN_ENTITY("haos_adminorghr");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
