/*
 * Runs the card style list's update action and checks three things: old card styles are rewritten
 * with the new flag and nested style JSON, the new structure chart setting is switched on, and the
 * reopened list shows three rows.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import static kd.hr.homs.formplugin.web.neworgchart.NewChartOrgChartPluginTest.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class UpGradeListPluginTest {

    @Test
    public void updateConvertsOldCardStylesAndSwitchesTheNewChartOn() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle_new", "do update", "store homs_cardstyle_new",
                "store haos_odcconfigparam", "close", "open homs_cardstyle_new");
        // Style 1012 is found by its row prefix. Its converted JSON nests the fill colour and the
        // preset fields one level down, which is why those quotes appear escaped.
        String upgraded = output.stream().filter(line -> line.startsWith("homs_cardstyle_new 1012 ")).findFirst().get();
        assertTrue(upgraded, upgraded.contains("\"cardstyleflag\":\"2\"") && upgraded.contains("\\\"fill\\\":\\\"#FF991C\\\"")
                && upgraded.contains("\\\"presetFields\\\":[\\\"name\\\",\\\"personcount\\\"]"));
        assertTrue(output.contains("haos_odcconfigparam 42 {\"id\":42,\"number\":\"isUseNewStructureChart\",\"value\":\"1\"}"));
        assertEquals("list homs_cardstyle_new (3): CSN011 标准卡片 2 1; CS012 旧版卡片 2 1; CSN013 华东卡片 1 1",
                output.get(output.size() - 1));
    }

    @Test
    public void updateCopiesOnlyTheOldContentRowsAsNonDefault() {
        // Splitting on the cardcontentid key gives one more piece than there are keys, so
        // subtracting one counts the content rows copied in.
        String upgraded = HostScript.run(DATA, "open homs_cardstyle_new", "do update", "store homs_cardstyle_new").stream()
                .filter(line -> line.startsWith("homs_cardstyle_new 1012 ")).findFirst().get();
        // old rows 1010, 1070 as default and again as non-default, the three other enabled configs as non-default
        assertEquals(upgraded, 7, upgraded.split("\"cardcontentid\"").length - 1);
    }
}
