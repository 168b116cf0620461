// Stand-in for the HR base platform's image address helper (vendor module): a stored image path
// as the address the page loads it from.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return "/images/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
