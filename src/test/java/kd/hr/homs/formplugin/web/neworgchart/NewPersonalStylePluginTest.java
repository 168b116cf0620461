/*
 * Checks the chart's personal styles and page preferences by script. A style is saved from the
 * current root node and then deleted, and empty or repeated names are refused with tips. Layout,
 * unfold level, selected fields and page status are written to the user's page status row.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import static kd.hr.homs.formplugin.web.neworgchart.NewChartOrgChartPluginTest.DATA;
import static kd.hr.homs.formplugin.web.neworgchart.NewChartOrgChartPluginTest.OPEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class NewPersonalStylePluginTest {

    /**
     * The save event's JSON is left open after personalName, so each test appends its own quoted
     * name and the closing brace.
     */
    private static final String SAVE = "event customcontrolap savePersonalStyle {\"chartStyleId\":\"1011\","
            + "\"personalStyleText\":\"{}\",\"personalName\":";

    @Test
    public void aPersonalStyleIsSavedWithTheCurrentConditionsAndDeleted() {
        List<String> output = HostScript.run(DATA, OPEN, "node 1005", SAVE + "\"我的视图\"}",
                "event customcontrolap deletePersonalStyle 3001", "store homs_personalstyle");
        String stored = output.get(output.size() - 1);
        assertTrue(stored, stored.contains("\"name\":\"我的视图\"") && stored.contains("currentOrgChartRootNodeId\\\":\\\"1005"));
        // Exactly one homs_personalstyle line is listed (the count plus one equals two). The last
        // reply before that line answers the delete with the id 3001.
        assertEquals(2, output.stream().filter(line -> line.startsWith("homs_personalstyle ")).count() + 1);
        assertEquals("3001", Replies.last("customcontrolap", output.subList(0, output.size() - 1)).getString("data"));
    }

    @Test
    public void anEmptyOrRepeatedNameIsRefusedAndTheChartStaysInEditing() {
        // Among the non-reply lines, the tips for the empty and the repeated name land at indexes
        // 5 and 6. The save button is still shown as visible afterwards, and the last reply
        // carries no data.
        List<String> output = HostScript.run(DATA, OPEN, SAVE + "\"\"}", SAVE + "\"华东视图\"}", "show save edit");
        List<String> lines = Replies.lines(output);
        assertEquals("tip: 个性化样式名称不能为空。", lines.get(5));
        assertEquals("tip: 个性化样式名称不能重复。", lines.get(6));
        assertEquals("save: visible=true", lines.get(7));
        assertEquals(null, Replies.last("customcontrolap", output).get("data"));
    }

    @Test
    public void preferencesAreKeptInTheUsersPageStatus() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap changeLayout 2",
                "event customcontrolap changeUnfoldLevel 3", "event customcontrolap changeSelectedField [\"name\",\"number\"]",
                "event customcontrolap changePageStatus 2", "show export exportnoppt", "store homs_chartpagestatus");
        String stored = output.get(output.size() - 1);
        // Page status, layout and unfold level are stored as strings, the chart style as the
        // number 1011, and the selected fields joined with a semicolon. The export control, third
        // from the end, is hidden under page status 2.
        assertTrue(stored, stored.contains("\"pagestatus\":\"2\",\"layout\":\"2\",\"chartstyle\":1011,\"unfoldlevel\":\"3\"")
                && stored.contains("\"selectedfield\":\"name;number\""));
        assertEquals("export: visible=false", output.get(output.size() - 3));
    }
}
