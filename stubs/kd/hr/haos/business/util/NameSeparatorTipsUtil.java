// Stand-in for the HR org service's tip on name separators (vendor module): the separators that
// join org names into long names.
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.List;

public class NameSeparatorTipsUtil {

    static final List<String> SEPARATORS = Arrays.asList("_", "/");

    public String getAllSeparator() {
        return String.join("、", SEPARATORS);
    }
}
