/*
 * Tests the revise log list on the history data set. Opened with selectOrgIds, it presets the
 * creator and org filters and lists one entry per revised field of that org; viewdetail then opens
 * the per-field detail list. Opened without orgs, it lists entries of every org.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminOrgReviseLogListPluginTest {

    private static final String DATA = "data examples/adminorg/history.json";

    @Test
    public void theLogOfTheSelectedOrgShowsEachRevisedFieldAndItsDetail() {
        // Selecting log 600001 and clicking viewdetail gives two detail rows, one for the name and
        // one for the establishment date.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_reviseorglog {\"selectOrgIds\":[\"100002\"]}",
                "filter creator.name: default 103",
                "filter adminorgbo.name: default [100002]",
                "list homs_reviseorglog (2): 研发中心 “行政组织名称”由“研发一部”修订为“研发部” 管理员 2023-03-15 10:20:00; "
                        + "研发中心 “成立日期”由“2019-04-01”修订为“2019-03-01” 管理员 2023-03-15 10:20:00",
                "opened homs_reviseorgloglistf7 of homs_reviseorglogview",
                "list homs_reviseorglogview (2): 2019-03-01~2022-06-30 行政组织名称 研发一部 研发部; "
                        + "null 成立日期 2019-04-01 2019-03-01"),
                HostScript.run(DATA, "open homs_reviseorglog selectOrgIds=[\"100002\"]", "select 600001",
                        "click viewdetail"));
    }

    @Test
    public void openedWithoutOrgsTheLogListsEveryOrgByDetailOrder() {
        // Only the first two output lines are compared whole, because the list line after them is
        // long.
        List<String> output = HostScript.run(DATA, "open homs_reviseorglog");
        assertEquals(Arrays.asList("opened bos_list of homs_reviseorglog", "filter creator.name: default 103"),
                output.subList(0, 2));
        // startsWith fixes the row count of 3, the first entry in full, and only the start of the
        // second entry, leaving the rest of the line unchecked.
        assertTrue(output.get(2), output.get(2).startsWith("list homs_reviseorglog (3): 研发中心 “行政组织名称”"
                + "由“研发一部”修订为“研发部” 管理员 2023-03-15 10:20:00; 环球科技有限公司 “行政组织名称”由“环球科技”修订为"));
    }
}
