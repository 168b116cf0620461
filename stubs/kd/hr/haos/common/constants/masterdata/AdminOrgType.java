// Stand-in for the HR org service's standard admin-org types (vendor module): the ids of the
// haos_adminorgtypestd records.
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {
    GROUP(1010L), COMPANY(1020L), REGION(1030L), DEPARTMENT(1040L);

    private final Long id;

    AdminOrgType(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
