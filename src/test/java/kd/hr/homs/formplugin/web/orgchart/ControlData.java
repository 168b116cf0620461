package kd.hr.homs.formplugin.web.orgchart;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The data a script's custom controls received ("data KEY: JSON" lines), in order. */
final class ControlData {

    private ControlData() {
    }

    /**
     * Lines are parsed in output order. A line for the control whose rest is not a JSON object
     * makes the parse fail.
     */
    static List<JSONObject> of(List<String> output, String control) {
        String prefix = "data " + control + ": ";
        return output.stream().filter(line -> line.startsWith(prefix))
                .map(line -> JSON.parseObject(line.substring(prefix.length()))).collect(Collectors.toList());
    }

    /**
     * Throws IndexOutOfBoundsException when the control received no data at all.
     */
    static JSONObject last(List<String> output, String control) {
        List<JSONObject> sent = of(output, control);
        return sent.get(sent.size() - 1);
    }

    /** The ids of a chart node's children, in order. */
    static List<String> childIds(JSONObject node) {
        List<String> ids = new ArrayList<>();
        // A leaf without a "children" array gives an empty list.
        if (node.getJSONArray("children") != null) {
            node.getJSONArray("children").forEach(child -> ids.add(((JSONObject) child).getString("id")));
        }
        return ids;
    }
}
