// Stand-in for the HR org service's admin-org constants (vendor module).
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {

    /** The admin-org structure project (haos_adminorgstruct.structproject). */
    Long ADMINORG_STRUCT = 1010L;

    /** The largest sort index of an org under its parent. */
    int MAX_INDEX = 99999;

    /** The deepest org level. */
    int MAX_ORG_LEVEL = 50;
}
