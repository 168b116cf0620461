/*
 * Opens the batch org change bill and checks its cube view. Switching to the view draws the
 * adjusted orgs and their ancestors as chart nodes and swaps which panel is visible. The switch is
 * refused when the bill has no adjustment, or when a parent row leaves the parent unchanged.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.OrgBatchCardsTest.DATA;
import static kd.hr.homs.formplugin.web.orgbatch.OrgBatchCardsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

/** The cube view of the batch bill. */
public class AdminorgCubeViewPluginTest {

    @Test
    public void cubeViewDrawsTheAdjustedOrgsUpToTheRootAndGoesBackToTheList() {
        List<String> output = run("do to_magic", "show chg_info org_magic", "set display_chgorg true", "do to_list",
                "show chg_info org_magic");
        // The init reply is the first result after the bill opens. The root 100000 appears as a
        // node because ancestors are drawn all the way up.
        String chart = output.get(1);
        assertTrue(chart.startsWith("data customcontrolap: {\"errorMessage\":\"\",\"eventName\":\"init\""));
        // the parent row moves 测试组 under 市场部; the info row shows 市场部 itself
        assertTrue(chart.contains("{\"changeType\":\"parent\",\"hasPermission\":\"1\",\"id\":\"100004\",\"managerImg\":\"\","
                + "\"managerName\":\"\",\"oldName\":\"测试组\",\"parentId\":\"100003\",\"text\":\"测试组\"}"));
        assertTrue(chart.contains("\"id\":\"100000\",\"managerImg\":\"\",\"managerName\":\"\",\"oldName\":\"环球集团\",\"text\""));
        assertEquals(Arrays.asList("chg_info: visible=false", "org_magic: visible=true"), output.subList(2, 4));
        assertTrue(output.get(4).contains("\"eventName\":\"display_chgorg\""));
        assertEquals(Arrays.asList("chg_info: visible=true", "org_magic: visible=false"),
                output.subList(output.size() - 2, output.size()));
    }

    @Test
    public void cubeViewNeedsAnAdjustmentAndParentsThatChange() {
        assertEquals("tip: 图形化检查需要至少添加一条组织调整记录，请修改。",
                HostScript.run(DATA, "open homs_orgbatchchgbill pk=1900000000000000002", "do to_magic").get(1));
        // Setting row 0's new parent to 100002, the org's present parent, turns the parent row
        // into a no-change, and the check reports it by the org's name.
        assertEquals("tip: 调整上级中“测试组”的上级行政组织未发生变化。",
                run("set parent_parentorg 100002 0", "do to_magic").get(1));
    }
}
