// Stand-in for the HR org service's name pattern check (vendor module): an org name may not hold
// the separators that join org names into long names.
package kd.hr.haos.business.util;

public class PatternUtil {

    /** True when the name holds a separator. */
    public boolean validName4Config(String name) {
        for (String separator : NameSeparatorTipsUtil.SEPARATORS) {
            if (name.contains(separator)) {
                return true;
            }
        }
        return false;
    }
}
