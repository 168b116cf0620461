// Stand-in for the HR base platform's org tree helper (vendor module).
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.List;

public final class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    /** The longest "!"-separated prefix that every structure long number starts with ("" if none). */
    public static String getCommonPrefixStructLongNumber(List<String> longNumbers) {
        String[] prefix = null;
        int length = 0;
        for (String longNumber : longNumbers) {
            String[] segments = longNumber == null ? new String[0] : longNumber.split("!");
            if (prefix == null) {
                prefix = segments;
                length = segments.length;
                continue;
            }
            int same = 0;
            while (same < length && same < segments.length && prefix[same].equals(segments[same])) {
                same++;
            }
            length = same;
        }
        return prefix == null ? "" : String.join("!", java.util.Arrays.copyOf(prefix, length));
    }
}
