/*
 * Tests field names against the extension-field naming rule.
 */
package kd.hr.homs.business.service.utils;

import java.util.regex.Pattern;

/**
 * 扩展字段的命名规则：ex 加序号，如 ex1。
 */
public class PatternUtil {

    private static final Pattern EX_PROPERTY = Pattern.compile("ex\\d+");

    private PatternUtil() {
    }

    public static boolean isExProperty(String name) {
        // matches() needs the whole name to fit: "ex12" passes, while "ex", "ex1a" and "myex1"
        // fail. A null name returns false.
        return name != null && EX_PROPERTY.matcher(name).matches();
    }
}
