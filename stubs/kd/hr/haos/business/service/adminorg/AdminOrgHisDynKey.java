// Stand-in for the HR org service's history entity keys (vendor module): the admin-org entity.
package kd.hr.haos.business.service.adminorg;

public enum AdminOrgHisDynKey {
    ADMIN_ORG_KEY("haos_adminorgdetail");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
