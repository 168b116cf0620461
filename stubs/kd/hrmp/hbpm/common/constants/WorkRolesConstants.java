// Stand-in for the position module's work-role constants (vendor module).
package kd.hrmp.hbpm.common.constants;

public final class WorkRolesConstants {

    /** The role source type of roles made for standard positions (hbpm_rolesourcetype id). */
    public static final Long ROLE_SOURCE_TYPE_STDPOS = 1010L;

    private WorkRolesConstants() {
    }
}
