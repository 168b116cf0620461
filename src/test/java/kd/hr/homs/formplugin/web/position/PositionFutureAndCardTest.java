/*
 * Checks the future tab of the position list, retrying and revoking pending versions, and the
 * position home card count. Scripts run through PositionEntityListTest.run. Where list lines would
 * clutter the expected output, they are filtered out by prefix before comparing.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PositionFutureAndCardTest {

    /**
     * This data line comes after DATA so the run has no permission.
     */
    private static final String NO_PERMISSION = "data src/test/resources/data/position/perm-none.json";
    /**
     * In the future tab list, the POS002 version failed to take effect and the POS001 one is
     * pending.
     */
    private static final String FUTURE = "list homs_position_future (2): POS002 高级销售专员 2024-01-01 00:00:00 生效失败; "
            + "POS001 华东销售总监 2099-01-01 00:00:00 0";

    @Test
    public void theFutureTabLoadsItsListOnceAndMarksVersionsThatFailedToTakeEffect() {
        List<String> output = PositionEntityListTest.run("open homs_position", "click tabkey_future", "click tabkey_future",
                "select 1500000000000022", "do revoke", "do retry", "close");
        // The second tab click adds no second opening or list, so FUTURE appears once. Revoke
        // deletes the selected version and reloads the list.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_position_future {\"showfuture\":\"true\"}",
                FUTURE,
                "deleted hbpm_positionhr 1500000000000022",
                "list homs_position_future (1): POS001 华东销售总监 2099-01-01 00:00:00 0",
                "list homs_position_future (1): POS001 华东销售总监 2099-01-01 00:00:00 0",
                "closed bos_list",
                "closed bos_list"), output.subList(2, output.size()));
    }

    @Test
    public void aRetriedFailedVersionTakesEffectFromItsDateAndTheOthersStayPending() {
        List<String> output = PositionEntityListTest.run("open homs_position", "click tabkey_future",
                "select 1500000000000022,1500000000000021", "do retry", "close", "open homs_position",
                "select 1500000000000002", "do hisversion_view");
        // With both rows selected, only the failed version takes effect. It is saved under the
        // position's id and its own record is deleted, while the pending POS001 row stays.
        assertEquals(Arrays.asList(
                "saved hbpm_positionhr 1500000000000002",
                "deleted hbpm_positionhr 1500000000000022",
                "list homs_position_future (1): POS001 华东销售总监 2099-01-01 00:00:00 0"), output.subList(4, 7));
        // The history now holds the retried version as current with status 1. The former version
        // ends the day before the retried one starts and has status 2.
        assertEquals("data customcontrolap: {\"versions\":["
                + "{\"id\":\"1500000000000002\",\"name\":\"高级销售专员\",\"bsed\":\"2024-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\"},"
                + "{\"id\":\"2000000000000000001\",\"name\":\"销售专员\",\"bsed\":\"2022-01-01\",\"bsled\":\"2023-12-31\",\"datastatus\":\"2\"}],"
                + "\"selected\":\"1500000000000002\"}", output.get(output.size() - 1));
    }

    @Test
    public void aRevokedPendingReportChangeLeavesThePositionReportingAsBeforeOnItsDay() {
        List<String> output = PositionEntityListTest.run("open homs_position", "select 1500000000000002", "click billlistap",
                "do reportchange", "set bsed 2098-06-01", "set targetworkrole 7003", "do dochange", "close",
                "click tabkey_future", "select 2000000000000000002", "do revoke", "close", "open homs_positionhis",
                "click btntreefilter", "set searchdate 2098-06-01", "click closetag", "select 1500000000000002",
                "click billlistap", "show entryentity");
        // Viewed on the revoked change's date in the history list, the position still reports to
        // role 7001.
        assertEquals("entryentity = [{\"id\":0,\"boid\":7101,\"reporttype\":1010,\"targetworkrole\":7001}]",
                output.get(output.size() - 1));
    }

    @Test
    public void withoutPermissionTheFutureTabStaysEmptyAndTheCardCountsNothing() {
        // With list lines filtered out, the expected items show that the future tab opened nothing
        // and the card counted 0.
        assertEquals(Arrays.asList("opened bos_list of homs_position", "opened homs_positionhomecard",
                "select_number: visible=true text=0"),
                PositionEntityListTest.run(NO_PERMISSION, "open homs_position", "click tabkey_future",
                        "open homs_positionhomecard", "show select_number").stream()
                        .filter(line -> !line.startsWith("list")).collect(Collectors.toList()));
    }

    @Test
    public void theHomeCardCountsPermittedPositionsInEffectAndItsNumberAndNameOpenTheHistoryTree() {
        List<String> output = PositionEntityListTest.run("open homs_positionhomecard", "show select_number",
                "click select_number", "close", "click vectorap_update", "show select_number", "click select_name",
                "close", "close", "data src/test/resources/data/position/perm-adminorg.json", "open homs_positionhomecard",
                "show select_number").stream().filter(line -> !line.startsWith("list")).collect(Collectors.toList());
        // In items 0 to 5, the card counts 2, both the number and the name open the history tree,
        // and a refresh keeps the count at 2. The last line, after the admin org data line, counts
        // 0.
        assertEquals(Arrays.asList(
                "opened homs_positionhomecard",
                "select_number: visible=true text=2",
                "opened homs_positionhistree of homs_positionhis",
                "closed homs_positionhistree",
                "select_number: visible=true text=2",
                "opened homs_positionhistree of homs_positionhis"), output.subList(0, 6));
        assertEquals("select_number: visible=true text=0", output.get(output.size() - 1));
    }
}
