/*
 * Tests the revise page of position POS001. "do hisversion_view" on the list opens the revise page
 * and its detail form, which sends the version list to customcontrolap. The changeselect event
 * moves to another version, and the tests check editing, saving, cancelling and the confirms shown
 * when an edit would be lost. The revise helper prefixes the three opening lines and removes the
 * anchor lines and the pending-version tip. It then returns only the lines that the given actions
 * print.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PositionReviseTest {

    /**
     * Version data the detail sends on opening: the current version (datastatus 1) and the older
     * one, with the current version selected.
     */
    private static final String VERSIONS = "data customcontrolap: {\"versions\":[{\"id\":\"1500000000000001\",\"name\":\"销售总监\","
            + "\"bsed\":\"2022-01-01\",\"bsled\":\"2098-12-31\",\"datastatus\":\"1\"},{\"id\":\"1500000000000011\",\"name\":\"销售经理\","
            + "\"bsed\":\"2020-01-01\",\"bsled\":\"2021-12-31\",\"datastatus\":\"2\"}],\"selected\":\"1500000000000001\"}";
    /**
     * Event that selects the older version, 1500000000000011.
     */
    private static final String TO_FIRST_VERSION = "event customcontrolap changeselect {\"id\":\"1500000000000011\"}";

    /** The revise page of POS001, then the lines; the anchors and the pending-version tip left out. */
    private static List<String> revise(String... lines) {
        // Three slots more than the given lines, for the fixed opening steps that System.arraycopy
        // then follows.
        String[] script = new String[lines.length + 3];
        script[0] = "open homs_position";
        script[1] = "select 1500000000000001";
        script[2] = "do hisversion_view";
        System.arraycopy(lines, 0, script, 3, lines.length);
        List<String> output = PositionEntityListTest.run(script).stream()
                .filter(line -> !line.startsWith("anchors") && !line.equals("tip: 此岗位存在待生效版本。"))
                .collect(Collectors.toList());
        // The first five lines after filtering are printed by the opening steps: two by open and
        // select, and three by hisversion_view (the two opened forms and the version data). The
        // rest belong to the caller's lines.
        return output.subList(5, output.size());
    }

    @Test
    public void theNewestVersionOpensForReviseAndASavedRevisionReplacesIt() {
        // Run unfiltered to see what the opening itself prints at indexes 2 to 4.
        List<String> output = PositionEntityListTest.run("open homs_position", "select 1500000000000001", "do hisversion_view");
        assertEquals(Arrays.asList(
                "opened homs_positionrevise \"历史记录-销售总监\" {\"position\":1500000000000001}",
                "opened homs_positionrevisedetail {\"hbss_entitytype_id\":\"1021\",\"fromRevise\":\"true\","
                        + "\"hasPositionBill\":\"false\",\"position\":\"1500000000000001\"}",
                VERSIONS), output.subList(2, 5));
        // Saving before any change gives the no-change tip. After renaming, the save writes the
        // row and sends back the version with isAdd false, and the edit button shows again.
        assertEquals(Arrays.asList(
                "tip: 无信息变更，请确认。",
                "saved hbpm_positionhr 1500000000000001",
                "data customcontrolap: {\"version\":{\"id\":\"1500000000000001\",\"name\":\"销售总监（修订）\",\"bsed\":\"2022-01-01\","
                        + "\"bsled\":\"2098-12-31\",\"datastatus\":\"1\"},\"isAdd\":false,\"selected\":\"1500000000000001\"}",
                "name = 销售总监（修订）",
                "reviseedit: visible=true"),
                revise("do reviseedit", "do revisesave", "set name 销售总监（修订）", "do revisesave", "show name reviseedit"));
    }

    @Test
    public void switchingWhileEditingAsksFirstAndNoKeepsTheEdit() {
        // A switch during an edit prints a two-line confirm. "No" keeps the selection and the
        // edited name. A second switch answered "Yes" closes the detail and reopens it for the
        // older version, whose name is loaded.
        assertEquals(Arrays.asList(
                "confirm[continue_change]: 检测到您正在修订编辑中，是否切换？",
                "若切换，将丢失这些更改。",
                "data customcontrolap: {\"selected\":\"1500000000000001\"}",
                "name = 改名",
                "confirm[continue_change]: 检测到您正在修订编辑中，是否切换？",
                "若切换，将丢失这些更改。",
                "closed homs_positionrevisedetail",
                "opened homs_positionrevisedetail {\"hbss_entitytype_id\":\"1021\",\"fromRevise\":\"true\","
                        + "\"hasPositionBill\":\"false\",\"position\":\"1500000000000011\"}",
                "data customcontrolap: {\"selected\":\"1500000000000011\"}",
                "name = 销售经理"),
                revise("do reviseedit", "set name 改名", TO_FIRST_VERSION, "answer No", "show name", TO_FIRST_VERSION,
                        "answer Yes", "show name"));
    }

    @Test
    public void onlyTheFirstVersionMayMoveTheFirstEffectiveDateWhichIsItsOwnToo() {
        // On the current version, establishmentdate and firstbsed are disabled. After cancelling
        // and switching to the older version, both are enabled. Setting firstbsed there also sets
        // bsed, and the save writes that version's row. Switching back shows the same firstbsed on
        // the current version.
        List<String> output = revise("do reviseedit", "show @establishmentdate @firstbsed", "do revisecancel", TO_FIRST_VERSION,
                "do reviseedit", "show @establishmentdate @firstbsed", "set firstbsed 2019-06-01", "show bsed", "do revisesave",
                "event customcontrolap changeselect {\"id\":\"1500000000000001\"}", "show firstbsed");
        assertEquals(Arrays.asList(
                "establishmentdate: visible=true enable=false",
                "firstbsed: visible=true enable=false",
                "closed homs_positionrevisedetail",
                "opened homs_positionrevisedetail {\"hbss_entitytype_id\":\"1021\",\"fromRevise\":\"true\","
                        + "\"hasPositionBill\":\"false\",\"position\":\"1500000000000011\"}",
                "data customcontrolap: {\"selected\":\"1500000000000011\"}",
                "establishmentdate: visible=true enable=true",
                "firstbsed: visible=true enable=true",
                "bsed = 2019-06-01 00:00:00",
                "saved hbpm_positionhr 1500000000000011"), output.subList(0, 9));
        assertEquals("firstbsed = 2019-06-01 00:00:00", output.get(output.size() - 1));
    }

    @Test
    public void cancellingAChangedRevisionAsksAndYesReloadsTheVersion() {
        // Cancelling after a change asks first. "Yes" restores the saved name, shows the edit
        // button and hides save. The revise log then opens as a list filtered by this position.
        assertEquals(Arrays.asList(
                "confirm[continue_cancel]: 检测到您有更改内容，是否取消？",
                "若取消，将丢失这些更改。",
                "name = 销售总监",
                "reviseedit: visible=true",
                "revisesave: visible=false",
                "opened bos_list of hbpm_reviselog {\"position\":[1500000000000001]}"),
                revise("do reviseedit", "set name X", "do revisecancel", "answer Yes", "show name reviseedit revisesave",
                        "do reviselog").subList(0, 6));
    }
}
