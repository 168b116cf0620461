// Stand-in for the HR base platform's image URL helper (vendor module): a stored image path as a
// full URL under the host's image address (system parameter "imageurl", "/image/" when unset);
// an empty path or a full URL is returned as it is.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        JSONObject param = Store.section("param");
        String base = param == null || param.getString("imageurl") == null ? "/image/" : param.getString("imageurl");
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
