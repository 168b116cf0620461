/*
 * Checks the homs_selectstructproject dialog: OK with nothing chosen shows a tip and keeps it
 * open, and after 1020 is set OK closes it and returns the quoted text "1020".
 */
package kd.hr.homs.formplugin.web.typeselect;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class StructProjectTypeSelectPluginTest {

    @Test
    public void chosenStructureIsReturnedAfterAnEmptyOkIsRefused() {
        assertEquals(Arrays.asList(
                "opened homs_selectstructproject",
                "controls flexpanelap: radio 1010 行政组织架构, radio 1020 项目团队架构",
                "tip: 请选择架构。",
                "closed homs_selectstructproject",
                "returned: \"1020\""),
                HostScript.run("data examples/data.json", "open homs_selectstructproject", "click btnok",
                        "click labelclose", "set radiogroupfield 1020", "click btnok"));
    }
}
