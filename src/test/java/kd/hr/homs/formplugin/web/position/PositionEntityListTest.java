/*
 * Checks the position list: opening rows read-only, refusing deleted rows or missing view
 * permission, the history view and its lock, change records, and enabling disabled rows. Its run
 * helper and DATA are shared by the other position tests in the package, so changing the data line
 * or the helper changes them all.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class PositionEntityListTest {

    /**
     * Package-visible so the other position tests start from the same data line through run.
     */
    static final String DATA = "data examples/position.json";

    /**
     * Puts DATA in front of the given lines: two lines make a three-slot script, and with no lines
     * the data line runs alone.
     */
    static List<String> run(String... lines) {
        String[] script = new String[lines.length + 1];
        script[0] = DATA;
        System.arraycopy(lines, 0, script, 1, lines.length);
        return HostScript.run(script);
    }

    @Test
    public void aRowOpensItsPositionReadOnlyWithItsReportingRelationAndParent() {
        List<String> output = run("open homs_position", "select 1500000000000002", "click billlistap",
                "show name parent @parent entryentity propertychange changeinfoflexpanelap");
        // From item 2 on, the row opens the bill read-only with the position id and lists five
        // anchors without the change info panel. It also shows the parent with its org path and
        // tip, and one relation row.
        assertEquals(Arrays.asList(
                "opened homs_positionbill \"岗位 - 销售专员\" {\"operationStatus\":\"readOnly\",\"hbss_entitytype_id\":\"1021\","
                        + "\"hasPositionBill\":\"false\",\"position\":\"1500000000000002\"}",
                "anchors anchorcontrolap: baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap, roleflexpanelap",
                "name = 销售专员",
                "parent = 1500000000000001 华东销售部/销售总监",
                "parent: visible=true tips=上级岗位是本岗位的直接汇报对象。",
                "entryentity = [{\"id\":0,\"boid\":7101,\"reporttype\":1010,\"targetworkrole\":7001}]",
                "propertychange: visible=true",
                "changeinfoflexpanelap: visible=false"), output.subList(2, output.size()));
    }

    @Test
    public void aDeletedRowOrNoViewPermissionOpensNothing() {
        // Item 2 answers row 1999 with the deleted error, and item 3 follows the no-permission
        // data line. Each click gives one error line in place of an opened form.
        assertEquals(Arrays.asList("error: 数据已被删除，请检查。", "error: 无“岗位申请单”的“查看”权限，请联系管理员。"),
                run("open homs_position", "select 1999", "click billlistap",
                        "data src/test/resources/data/position/perm-none.json", "select 1500000000000002",
                        "click billlistap").subList(2, 4));
    }

    @Test
    public void historyNeedsOneRowAndTheLockThatTheRevisePageHoldsUntilItCloses() {
        List<String> output = run("open homs_position", "select 1500000000000001,1500000000000002", "do hisversion_view",
                "select 1500000000000001", "do hisversion_view",
                "open homs_position", "select 1500000000000001", "do hisversion_view", "close", "close",
                "select 1500000000000001", "do hisversion_view");
        // Two selected rows give a tip, and one row opens the revise page. That page keeps the
        // lock while open, so the second list's try gets the lock tip; after both closes, the same
        // row opens again.
        assertEquals("tip: 只能选择一条数据。", output.get(2));
        assertEquals("opened homs_positionrevise \"历史记录-销售总监\" {\"position\":1500000000000001}", output.get(3));
        assertTrue(output.contains("tip: 数据正在进行“modify”操作，已被锁定，请稍后再试。"));
        assertEquals("opened homs_positionrevise \"历史记录-销售总监\" {\"position\":1500000000000001}",
                output.get(output.size() - 3));
    }

    @Test
    public void changeRecordsOpenTheBillWithItsTextAndTheRelationsOfItsDay() {
        List<String> output = run("open homs_position", "do donothing_changerecord", "select 1600000000000001",
                "click billlistap", "show changedesc attachmentpanel bar_print propertychange entryentity");
        // The change record list opens the bill by pk with skiporigin and an attachment panel in
        // the anchors, with print and propertychange hidden.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_positionchangerecord",
                "list homs_positionchangerecord (1): BG0001 销售专员 属性变更 2022-06-01 00:00:00",
                "opened homs_positionbill pk=1600000000000001 \"变更记录-销售专员\" {\"hbss_entitytype_id\":\"1021\","
                        + "\"skiporigin\":\"homs_positionchangerecord\"}",
                "anchors anchorcontrolap: baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap, "
                        + "roleflexpanelap, attachmentpanel",
                "changedesc = 调整职责",
                "attachmentpanel: visible=true",
                "bar_print: visible=false",
                "propertychange: visible=false",
                "entryentity = [{\"id\":0,\"boid\":7101,\"reporttype\":1010,\"targetworkrole\":7001}]"),
                output.subList(2, output.size()));
    }

    @Test
    public void aDisabledPositionIsEnabledFromTheList() {
        // Status 10 on POS003 turns to 1 after enablepos saves the position and the list reloads.
        assertEquals(Arrays.asList(
                "list homs_position (3): POS001 销售总监 华东销售部 1; POS002 销售专员 华东销售部 1; POS003 行政助理 集团总部 10",
                "saved homs_position 1500000000000003",
                "list homs_position (3): POS001 销售总监 华东销售部 1; POS002 销售专员 华东销售部 1; POS003 行政助理 集团总部 1"),
                run("open homs_position", "set isshowdisabled true", "select 1500000000000003", "do enablepos").subList(2, 5));
    }
}
