/*
 * Tests the add-org bill opened from the tree list. ADD_UNDER_RD loads the data, expands to node
 * 100002 and runs addnew, and run keeps only the output after the bill's opening line. The tests
 * cover the defaults and saving, the detail page opened after a save, and the required name. They
 * also cover refused parents, type confirmation and the index range, the number handed back when
 * the bill closes unsaved, and a bill opened with no focused node.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgFastAddBillPluginTest {

    /**
     * Clicking node 100002 makes it the parent, so the bill opens with parent 300002 and standard
     * type 1040.
     */
    private static final String[] ADD_UNDER_RD = {AdminOrgFastPermTreeListPluginTest.DATA, "open homs_fastorgtreelist",
        "expand 100001", "node 100002", "do addnew"};

    private static List<String> run(String... lines) {
        // copyOf pads the prefix with nulls up to the full length, and arraycopy then fills those
        // slots with the caller's lines.
        String[] script = Arrays.copyOf(ADD_UNDER_RD, ADD_UNDER_RD.length + lines.length);
        System.arraycopy(lines, 0, script, ADD_UNDER_RD.length, lines.length);
        List<String> output = HostScript.run(script);
        // If the opening line were missing, indexOf would give -1 and the slice would start at 0,
        // so the whole output would be returned.
        return output.subList(output.indexOf("opened homs_orgfastchgadd {\"adminOrgTypeStdId\":\"1040\","
                + "\"parentorg\":\"300002\",\"master_org\":\"100000\"}") + 1, output.size());
    }

    @Test
    public void aNewOrgUnderTheClickedNodeIsSavedAndOpensItsDetailPage() {
        // The last command prints the stored batch entity, which is checked at index 15.
        List<String> output = run("show number parentorg_name changescene changereason index",
                "set adminorgtype 1040", "set name 新技术部", "set establishmentdate 2024-06-01", "do save",
                "store homs_batchorgentity");
        assertEquals(Arrays.asList(
                "number = ORG0002",
                "parentorg_name = 环球集团_环球科技有限公司_研发中心",
                "changescene = 1001 新设组织",
                "changereason = 2001 业务扩展",
                "index = 2"), output.subList(0, 5));
        assertTrue(output.get(5), output.get(5).startsWith("saved homs_orgfastchgadd "));
        // The new record's id is cut from the save line and used to build the expected opening
        // line of the detail page.
        String boid = output.get(6).substring("saved haos_adminorgdetail ".length());
        // After the save, the tree focuses the parent and its list now shows three rows, including
        // the new org.
        assertEquals(Arrays.asList(
                "tree: focus 100002 研发中心",
                "list homs_fastorgtreelist (3): D001 研发中心 环球科技有限公司 部门 1; D004 测试组 研发中心 部门 1; "
                        + "ORG0002 新技术部 研发中心 部门 1"), output.subList(7, 9));
        // Indices 9 and 10 are not checked. The new org's detail page opens with the struct
        // project parameter.
        assertEquals(Arrays.asList(
                "opened homs_adminorgdetail pk=" + boid + " \"行政组织-新技术部\" {\"structproject\":\"1010\"}",
                "title: 组织快速维护-新技术部"), output.subList(11, 13));
        // The stored entity holds the name as a localized map together with the change type, scene
        // and reason codes.
        assertTrue(output.get(15), output.get(15).contains("\"name\":{\"zh_CN\":\"新技术部\"}")
                && output.get(15).contains("\"changetype\":1010,\"changescene\":1001,\"changereason\":2001"));
    }

    @Test
    public void aSaveWithoutANameIsRefused() {
        // The single error is the whole remaining output, so no save line appears.
        assertEquals(Arrays.asList("error: 请填写“行政组织名称”。"),
                run("set adminorgtype 1040", "set establishmentdate 2024-06-01", "do save"));
    }

    @Test
    public void aParentThatIsDisabledOrToBeDisabledOrInAnOpenBillIsRefused() {
        // Each of the four parents is refused with its own tip. After the last refusal, both
        // parentorg and parentorg_name show null.
        assertEquals(Arrays.asList(
                "tip: “旧产品部”已停用，不能在该组织下新增组织。",
                "tip: “物流部”已设置为待停用，不能在该组织下新增组织。",
                "tip: 上级行政组织在在途单据（编号：TY-0001）中做了“停用”操作，不能在该组织下新增组织，请重新选择。",
                "tip: 上级行政组织“客服部”在在途单据（编号：ZZBG-0001）中已设置为待停用组织，不能在该组织下新增组织。",
                "parentorg = null",
                "parentorg_name = null"),
                run("set parentorg 300004", "set parentorg 300006", "set parentorg 300003", "set parentorg 300013",
                        "show parentorg parentorg_name"));
    }

    @Test
    public void anotherStandardTypeAsksFirstAndAnIndexOutsideTheRangeIsReset() {
        // Picking 1040, then setting 1020 and answering No, leaves type 1040. After Yes, type 1020
        // makes belongcompany_name follow the new name. An index of 100000 is above 99999, so it
        // is refused and the field goes back to 2.
        assertEquals(Arrays.asList(
                "f7 adminorgtype filters: [adminorgtypestd in [1030, 1040]]",
                "opened bos_listf7 of haos_adminorgtype",
                "list haos_adminorgtype (2): 1030_S 区域; 1040_S 部门",
                "closed bos_listf7",
                "returned: [{\"name\":\"部门\",\"number\":\"1040_S\",\"primaryKeyValue\":1040}]",
                "confirm[select_orgtype]: 切换行政组织类型后，页面将重新显示对应的信息，原来的部分信息将被清空，是否继续？",
                "adminorgtype = 1040 部门",
                "confirm[select_orgtype]: 切换行政组织类型后，页面将重新显示对应的信息，原来的部分信息将被清空，是否继续？",
                "adminorgtype = 1020 公司",
                "belongcompany_name = 新公司",
                "tip: 请输入1-99999的整数。",
                "index = 2"),
                run("f7 adminorgtype", "pick 1040", "set adminorgtype 1020", "answer No", "show adminorgtype",
                        "set adminorgtype 1020", "answer Yes", "set name 新公司", "show adminorgtype belongcompany_name",
                        "set index 100000", "show index"));
    }

    @Test
    public void theNumberComesFromTheCodeRuleAndIsHandedBackWhenTheBillClosesUnsaved() {
        // Closing the bill unsaved and adding again runs a second bill, whose number is read from
        // the last line.
        List<String> output = run("close", "do addnew", "show number");
        assertEquals("closed homs_orgfastchgadd", output.get(0));
        // The second bill gets ORG0002 again, which shows the first bill's number was handed back
        // when it closed.
        assertEquals("number = ORG0002", output.get(output.size() - 1));
    }

    @Test
    public void withoutAFocusedNodeTheBillHasNoParentNorOrgAndItsPickersWaitForTheOrg() {
        // With no focused node, the parentorg parameter is "0" and the number is empty, visible
        // and disabled. The changescene picker errors until an org is chosen, and deleteentry with
        // no row gives a tip. subList(3, 9) skips the tree list's three opening lines.
        assertEquals(Arrays.asList(
                "opened homs_orgfastchgadd {\"adminOrgTypeStdId\":\"1040\",\"parentorg\":\"0\"}",
                "parentorg = null",
                "number = null",
                "number: visible=true enable=false",
                "error: 请先选择组织体系管理组织。",
                "tip: 请选中需要操作的行。"),
                HostScript.run(AdminOrgFastPermTreeListPluginTest.DATA, "open homs_fastorgtreelist", "do addnew",
                        "show parentorg number @number", "f7 changescene", "do deleteentry").subList(3, 9));
    }
}
