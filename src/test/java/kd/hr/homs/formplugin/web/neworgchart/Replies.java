package kd.hr.homs.formplugin.web.neworgchart;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The replies a custom control got during a script: the host prints each as "data KEY: JSON".
 */
public final class Replies {

    private Replies() {
    }

    public static List<JSONObject> all(String control, List<String> output) {
        // The prefix includes ": ", so the substring that is left is the JSON alone.
        String prefix = "data " + control + ": ";
        return output.stream().filter(line -> line.startsWith(prefix))
                .map(line -> JSON.parseObject(line.substring(prefix.length()))).collect(Collectors.toList());
    }

    public static JSONObject last(String control, List<String> output) {
        List<JSONObject> replies = all(control, output);
        // With no reply from the control this throws, which fails the test.
        return replies.get(replies.size() - 1);
    }

    /** The other lines the host printed (replies left out). */
    public static List<String> lines(List<String> output) {
        // This drops replies from every control, so an index into the result counts only the other
        // lines.
        return output.stream().filter(line -> !line.startsWith("data ")).collect(Collectors.toList());
    }
}
