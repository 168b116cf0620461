/*
 * Builds the response maps returned for card-style events. Each map carries a code (200 or 500), a
 * success flag, info and error texts, a millisecond timestamp as a string, and the caller's data,
 * event name and status.
 */
package kd.hr.homs.formplugin.web.newcardstyle.service;

import java.util.HashMap;
import java.util.Map;

public class NewCardStyleHelper {
    /**
     * Info and error are set to empty strings rather than left out, so every key is present in
     * every response.
     */
    public static Map<String, Object> buildSuccessResultData(Object data, String eventName, String eventStatus) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("success", true);
        result.put("info", "");
        result.put("error", "");
        result.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        result.put("data", data);
        result.put("eventName", eventName);
        result.put("eventStatus", eventStatus);
        return result;
    }

    /**
     * Same keys as the success result, but with code 500, success false and the given error text.
     */
    public static Map<String, Object> buildErrorResultData(String error, String eventName, String eventStatus, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 500);
        result.put("success", false);
        result.put("info", "");
        result.put("error", error);
        result.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        result.put("data", data);
        result.put("eventName", eventName);
        result.put("eventStatus", eventStatus);
        return result;
    }
}
