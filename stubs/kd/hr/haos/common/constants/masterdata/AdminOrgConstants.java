// Stand-in for the HR org service's admin-org constants (vendor module).
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {

    /** The largest sort index of an org under its parent. */
    int MAX_INDEX = 99999;

    /** The deepest org level. */
    int MAX_ORG_LEVEL = 50;
}
