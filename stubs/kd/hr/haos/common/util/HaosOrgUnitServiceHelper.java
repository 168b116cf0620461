// Stand-in for the HR org service's org unit helper (vendor module): the separator of a long name.
package kd.hr.haos.common.util;

public final class HaosOrgUnitServiceHelper {

    private HaosOrgUnitServiceHelper() {
    }

    public static String getFullNameSep() {
        return "_";
    }
}
