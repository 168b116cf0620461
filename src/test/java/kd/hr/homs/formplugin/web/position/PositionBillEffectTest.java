/*
 * Checks what saved position bills do to the data. A later effective date makes a pending version,
 * a report change replaces the relations, a modified disabled position splits its history at
 * today, and a new bill first creates and then updates one position. Scripts go through
 * PositionEntityListTest.run, and the checks read output slices or the last line.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PositionBillEffectTest {

    /**
     * This is the position list before any edit. Cases that expect it after a change show that the
     * change left the current rows as they were.
     */
    private static final String LIST = "list homs_position (2): POS001 销售总监 华东销售部 1; POS002 销售专员 华东销售部 1";

    private static List<String> run(String... lines) {
        return PositionEntityListTest.run(lines);
    }

    @Test
    public void aChangeDatedLaterMakesAPendingVersionShownInThePendingTab() {
        List<String> output = run("open homs_position", "select 1500000000000001", "click billlistap", "do propertychange",
                "set bsed 2098-06-01", "set name 销售总监（拟）", "do dochange", "close", "click tabkey_future");
        // A later bsed saves the position record under a new id, 2000000000000000002, rather than
        // under the position's id. So the current list keeps the old name, and the future tab
        // gains a third, pending row.
        assertEquals(Arrays.asList(
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 2000000000000000002",
                "success: 变更成功。",
                LIST,
                "closed homs_positionbill",
                "opened bos_list of homs_position_future {\"showfuture\":\"true\"}",
                "list homs_position_future (3): POS001 销售总监（拟） 2098-06-01 00:00:00 0; "
                        + "POS002 高级销售专员 2024-01-01 00:00:00 生效失败; POS001 华东销售总监 2099-01-01 00:00:00 0"),
                output.subList(output.size() - 7, output.size()));
    }

    @Test
    public void aReportChangeReplacesThePositionsReportingRelationsFromItsDate() {
        List<String> output = run("open homs_position", "select 1500000000000002", "click billlistap", "do reportchange",
                "set targetworkrole 7003", "do dochange", "close", "select 1500000000000002", "click billlistap",
                "show entryentity");
        assertEquals(Arrays.asList(
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 1500000000000002",
                "success: 变更成功。",
                LIST), output.subList(4, 8));
        // Reopening the row shows one relation, now with boid 2000000000000000003 in place of
        // 7101.
        assertEquals("entryentity = [{\"id\":0,\"boid\":2000000000000000003,\"reporttype\":1010,\"targetworkrole\":7003}]",
                output.get(output.size() - 1));
    }

    @Test
    public void aSavedReportChangeShowsEachRelationOnceInTheChangeRecords() {
        List<String> output = run("open homs_position", "select 1500000000000002", "click billlistap", "do reportchange",
                "set targetworkrole 7003", "do dochange", "close", "do donothing_changerecord",
                "select 2000000000000000001", "click billlistap", "show entryentity");
        // Opened from the change records, the saved bill shows the same single relation, with no
        // duplicate.
        assertEquals("entryentity = [{\"id\":0,\"boid\":2000000000000000003,\"reporttype\":1010,\"targetworkrole\":7003}]",
                output.get(output.size() - 1));
    }

    @Test
    public void aModifiedDisabledPositionTakesEffectTodayAndItsFormerVersionEndsTheDayBefore() {
        // Captured before the run because the expected version dates are computed from it.
        LocalDate today = LocalDate.now();
        List<String> output = run("open homs_position", "set isshowdisabled true", "select 1500000000000003",
                "click billlistap", "do modify", "set name 综合行政助理", "do save", "close", "select 1500000000000003",
                "do hisversion_view");
        assertEquals(Arrays.asList(
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 1500000000000003",
                "list homs_position (3): POS001 销售总监 华东销售部 1; POS002 销售专员 华东销售部 1; POS003 综合行政助理 集团总部 10"),
                output.subList(5, 8));
        // The edited version keeps the position's id, starts today and has status 1. The former
        // version gets a new id, ends the day before today and has status 2, while the list still
        // shows status 10 for POS003.
        assertEquals("data customcontrolap: {\"versions\":["
                + "{\"id\":\"1500000000000003\",\"name\":\"综合行政助理\",\"bsed\":\"" + today + "\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\"},"
                + "{\"id\":\"2000000000000000002\",\"name\":\"行政助理\",\"bsed\":\"2021-01-01\",\"bsled\":\"" + today.minusDays(1)
                + "\",\"datastatus\":\"2\"}],\"selected\":\"1500000000000003\"}", output.get(output.size() - 1));
    }

    @Test
    public void aNewPositionIsListedUnderItsAdminOrg() {
        // node selects the admin org in the tree, so the new position is listed under it with
        // number GW0003.
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "set name 研发工程师",
                "set bsed 2025-01-01", "do save");
        assertEquals(Arrays.asList(
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 2000000000000000002",
                "list homs_position (1): GW0003 研发工程师 华东研发部 1"), output.subList(output.size() - 3, output.size()));
    }

    @Test
    public void aNewBillSavedAgainChangesThePositionItMade() {
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "set name 研发工程师",
                "set bsed 2025-01-01", "do save", "set name 高级研发工程师", "do save");
        // The second save updates the same position: the list still has one row, now with the new
        // name.
        assertEquals("list homs_position (1): GW0003 高级研发工程师 华东研发部 1", output.get(output.size() - 1));
    }
}
