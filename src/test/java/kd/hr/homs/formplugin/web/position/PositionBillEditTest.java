/*
 * Checks editing a position bill: property and report changes, modifying a disabled position,
 * editing a pending version from the future tab, and printing. Each case runs its script through
 * PositionEntityListTest.run, which puts the shared position data line first, and compares a slice
 * of output lines. The slice offsets therefore depend on how many lines opening the list and the
 * bill produce.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PositionBillEditTest {

    /**
     * This script line selects the second position row and is used by most cases here.
     */
    private static final String OPEN_POS002 = "select 1500000000000002";

    /**
     * Delegates to PositionEntityListTest.run so every case starts from its position data line.
     */
    private static List<String> run(String... lines) {
        return PositionEntityListTest.run(lines);
    }

    @Test
    public void aPropertyChangeIsSavedOnlyWithAChangeAndTellsOfThePendingVersion() {
        List<String> output = run("open homs_position", OPEN_POS002, "click billlistap", "do propertychange",
                "show changetype @number @adminorg @positiontpl", "do dochange", "set name 资深销售专员", "do dochange");
        // Items 0 to 3 come from opening the list and the bill. propertychange re-anchors with the
        // change info panel first and warns of a pending version. The first dochange, with no
        // edit, gives only the no-change tip. After the name edit, the bill and the position
        // record are saved, the latter under the position's own id, and the list shows the new
        // name.
        assertEquals(Arrays.asList(
                "anchors anchorcontrolap: changeinfoflexpanelap, baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap",
                "tip: 此岗位存在待生效版本。",
                "changetype = 1020 属性变更",
                "number: visible=true enable=false",
                "adminorg: visible=true enable=false",
                "positiontpl: visible=true enable=false mustinput=true",
                "tip: 无信息变更，请确认。",
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 1500000000000002",
                "success: 变更成功。",
                "list homs_position (2): POS001 销售总监 华东销售部 1; POS002 资深销售专员 华东销售部 1"),
                output.subList(4, output.size()));
    }

    @Test
    public void aChangeNeedsAnEffectiveDateAndTheLockOfThePosition() {
        List<String> noDate = run("open homs_position", OPEN_POS002, "click billlistap", "do propertychange",
                "set bsed \"\"", "do dochange");
        // Clearing bsed makes the date tip the last output line.
        assertEquals("tip: 生效日期不能为空。", noDate.get(noDate.size() - 1));
        // The first page holds the position in propertychange. A second list opening the same row
        // then gets the lock tip, and its change type stays null.
        List<String> locked = run("open homs_position", OPEN_POS002, "click billlistap", "do propertychange",
                "open homs_position", OPEN_POS002, "click billlistap", "do reportchange", "show changetype");
        assertEquals(Arrays.asList("tip: 数据正在进行“modify”操作，已被锁定，请稍后再试。", "changetype = null"),
                locked.subList(locked.size() - 2, locked.size()));
    }

    @Test
    public void aReportChangeOffersOtherCollaborationTypesAndNoStandardPositionRoles() {
        List<String> output = run("open homs_position", OPEN_POS002, "click billlistap", "do reportchange",
                "show changetype baseinfoflexpanelap anchorcontrolap", "f7 reporttype", "close", "f7 targetworkrole",
                "pick 7003", "do dochange", "show entryentity");
        // These ten items show the report change hiding the base info panel and the anchors. Each
        // F7 prints its filters before its list: reporttype excludes id 1010, and targetworkrole
        // excludes source type 1010 and status 0, leaving one row each.
        assertEquals(Arrays.asList(
                "changetype = 1030 汇报关系变更",
                "baseinfoflexpanelap: visible=false",
                "anchorcontrolap: visible=false",
                "f7 reporttype filters: [id != 1010, orgteamtype.fbasedataid = 1010]",
                "opened bos_listf7 of hbpm_reportcoreltype \"协作类型\"",
                "list hbpm_reportcoreltype (1): RT02 虚线汇报",
                "closed bos_listf7",
                "f7 targetworkrole filters: [rolesourcetype.id != 1010, datastatus != 0]",
                "opened bos_listf7 of hbpm_workrole",
                "list hbpm_workrole (1): R03 区域协调人"), output.subList(4, 14));
        // After role 7003 is picked, the single relation row keeps boid 7101 and points at 7003.
        assertEquals("entryentity = [{\"id\":0,\"boid\":7101,\"reporttype\":1010,\"targetworkrole\":7003}]",
                output.get(output.size() - 1));
    }

    @Test
    public void aDisabledPositionIsModifiedAndSaved() {
        List<String> output = run("open homs_position", "set isshowdisabled true", "select 1500000000000003",
                "click billlistap", "show bar_modify propertychange", "do modify", "show @number @establishmentdate bar_modify",
                "set name 综合行政助理", "do save");
        // Before modify, the modify and propertychange buttons show. After modify, number and
        // establishmentdate are locked, the modify button hides, and save stores the bill.
        assertEquals(Arrays.asList(
                "bar_modify: visible=true",
                "propertychange: visible=true",
                "number: visible=true enable=false",
                "establishmentdate: visible=true enable=false",
                "bar_modify: visible=false",
                "saved homs_positionbill 2000000000000000001"), output.subList(5, 11));
    }

    @Test
    public void aPendingVersionIsModifiedFromTheFutureTab() {
        List<String> output = run("open homs_position", "click tabkey_future", "select 1500000000000021", "click billlistap",
                "show future_modify flexpanelrightcontainer", "do future_modify", "show future_modify future_save",
                "set name 华东区销售总监", "do future_save");
        // Opening a future row passes showHistory and the position id. future_modify adds the
        // change info panel to the anchors and swaps the modify button for save. Saving stores the
        // position record under its own id 1500000000000021, and the list then reloads with the
        // new name.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_position_future {\"showfuture\":\"true\"}",
                "list homs_position_future (2): POS002 高级销售专员 2024-01-01 00:00:00 生效失败; POS001 华东销售总监 2099-01-01 00:00:00 0",
                "opened homs_positionbill \"岗位 - 华东销售总监\" {\"historyField\":\"adminorg,parent\",\"operationStatus\":\"showHistory\","
                        + "\"hbss_entitytype_id\":\"1021\",\"showfuture\":\"true\",\"hasPositionBill\":\"false\",\"position\":\"1500000000000021\"}",
                "anchors anchorcontrolap: baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap, roleflexpanelap",
                "future_modify: visible=true",
                "flexpanelrightcontainer: visible=false",
                "anchors anchorcontrolap: changeinfoflexpanelap, baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap",
                "future_modify: visible=false",
                "future_save: visible=true",
                "saved homs_positionbill 2000000000000000001",
                "saved hbpm_positionhr 1500000000000021",
                "list homs_position_future (2): POS002 高级销售专员 2024-01-01 00:00:00 生效失败; POS001 华东区销售总监 2099-01-01 00:00:00 0"),
                output.subList(2, output.size()));
    }

    @Test
    public void printShowsThePositionWithItsParentLeaderAndRanges() {
        List<String> output = run("open homs_position", "select 1500000000000001", "click billlistap", "do printbill");
        // The print line includes the leader flag and the job level and grade ranges as from-to
        // pairs.
        assertEquals("print 销售总监: number=POS001, name=销售总监, adminorg.name=华东销售部, isleader=是, joblevelrange=P5-P7, "
                + "jobgraderange=G1-G3, bsed=2022-01-01 00:00:00", output.get(output.size() - 1));
    }
}
