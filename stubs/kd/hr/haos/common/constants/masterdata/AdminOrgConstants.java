// Stand-in for the HR org service's admin-org constants (vendor module): the admin structure project.
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {

    Long ADMINORG_STRUCT = 1010L;
}
