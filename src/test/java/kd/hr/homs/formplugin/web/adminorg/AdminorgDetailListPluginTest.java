/*
 * Tests the fast org tree list's operations: adding under a node, the info change, the parent
 * change, picking an org on the change bill, stop use, enable use, and the charge-person pages.
 * Each test runs through onList, which puts the data load and the opening of the tree list before
 * the test's own commands and drops the lines that opening prints. Several tests then filter or
 * slice the output to the lines they check.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgDetailListPluginTest {

    /** The output after the tree list opened (its opened, tree and list lines dropped). */
    private static List<String> onList(String... lines) {
        // Two slots are reserved for the fixed prefix, and the caller's lines are copied in after
        // them with System.arraycopy.
        String[] script = new String[lines.length + 2];
        script[0] = AdminOrgFastPermTreeListPluginTest.DATA;
        script[1] = "open homs_fastorgtreelist";
        System.arraycopy(lines, 0, script, 2, lines.length);
        List<String> output = HostScript.run(script);
        // Drops the first three output lines; a script printing fewer than three would make
        // subList throw.
        return output.subList(3, output.size());
    }

    @Test
    public void addingUnderAToBeDisabledADisabledNodeOrWithoutARootIsRefused() {
        // Only tip lines are kept. The first refusal is for node 100006, set to be disabled. The
        // second is for node 100002 after the disabled data set is loaded. The third is for any
        // add after the new-root data set leaves no root.
        assertEquals(Arrays.asList(
                "tip: “物流部”已设置为待停用，不能在该组织下新增组织。",
                "tip: “研发中心”已停用，不能在该组织下新增组织。",
                "tip: 行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。"),
                onList("expand 100001", "node 100006", "do addnew", "node 100002",
                        "data examples/adminorg/fast-disabled.json", "do addnew", "data examples/newroot.json",
                        "do addnew").stream().filter(line -> line.startsWith("tip:")).collect(Collectors.toList()));
    }

    @Test
    public void theInfoChangeOfOneOrgTakesEffectOnSave() {
        // Two selected rows are refused, then 100011 opens its info bill. The type picker offers
        // three types, and answering No to the type confirmation keeps 1040. The rename takes
        // effect on save, so searching "综合" finds it with number ORG0001. Tree lines are filtered
        // out.
        assertEquals(Arrays.asList(
                "tip: 只能选择一条数据。",
                "opened homs_orgfastchginfo \"行政组织-行政部\" {\"selectRowId\":\"300011\"}",
                "title: 行政组织-行政部",
                "name = 行政部",
                "parentorg_name = 环球集团_环球科技有限公司",
                "index = 6",
                "changescene = 1002 组织信息变更",
                "f7 adminorgtype filters: [adminorgtypestd in [1030, 1040, 1020]]",
                "opened bos_listf7 of haos_adminorgtype",
                "list haos_adminorgtype (3): 1020_S 公司; 1030_S 区域; 1040_S 部门",
                "closed bos_listf7",
                "returned: [{\"name\":\"公司\",\"number\":\"1020_S\",\"primaryKeyValue\":1020}]",
                "confirm[adminorgtype]: 切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否继续？",
                "adminorgtype = 1040 部门",
                "confirm[save_confirm]: 保存后组织变动将立即生效，是否继续？",
                "saved haos_adminorgdetail 100011",
                "success: 组织变动已生效。",
                "closed homs_orgfastchginfo",
                "list homs_fastorgtreelist (1): ORG0001 综合管理部 环球科技有限公司 部门 1"),
                onList("select 100002,100003", "do infochg", "select 100011", "do infochg",
                        "show name parentorg_name index changescene", "f7 adminorgtype", "pick 1020", "answer No",
                        "show adminorgtype", "set name 综合管理部", "do save_donothing", "answer Yes", "search 综合"
                ).stream().filter(line -> !line.startsWith("tree:")).collect(Collectors.toList()));
    }

    @Test
    public void theParentChangeChecksInOrderThenOpensTheBillWithTheOldParent() {
        // The refusals come in a fixed order: two rows selected, the root, a disabled org, an org
        // in an open change bill, then an org with a running task. After them, 100003 opens the
        // bill with its old parent filled in, and the parent picker excludes its own boid 100003.
        // subList(0, 11) ignores any lines after the filter line.
        assertEquals(Arrays.asList(
                "tip: 只能选择一条数据。",
                "tip: 不能对根组织进行“调整上级”。",
                "tip: 组织已停用，不能进行“调整上级”的操作。",
                "tip: “财务部”已存在单据“ZZBG-0001”的“信息变更”中,请先等单据生效后再操作。",
                "tip: “测试组”存在正在执行的操作任务，请等待任务完成后再操作。",
                "opened homs_orgfastchgparent \"行政组织-市场部\" {\"orgid\":\"300003\"}",
                "title: 行政组织-市场部",
                "parentorgold = 100001 环球科技有限公司",
                "parentorg_nameold = 环球集团_环球科技有限公司",
                "changescene = 1003 组织上级调整",
                "f7 parentorg filters: [status = C, datastatus in [1, 2], boid not in [100003]]"),
                onList("select 100002,100003", "do parentchg", "select 100000", "do parentchg", "select 100004",
                        "do parentchg", "select 100012", "do parentchg", "select 100005", "do parentchg",
                        "select 100003", "do parentchg", "show parentorgold parentorg_nameold changescene",
                        "f7 parentorg").subList(0, 11));
    }

    @Test
    public void aParentChangeMovesTheOrgAndItsStructureUnderTheNewParent() {
        List<String> output = onList("select 100002", "do parentchg", "set parentorg 300007", "do save", "answer Yes",
                "search 测试");
        // Only the last five lines are checked. After the save, the moved org's branch is added
        // back to the tree and the search finds the child under it.
        assertEquals(Arrays.asList(
                "success: 组织变动已生效。",
                "closed homs_orgfastchgparent",
                "tree: added 100002 研发中心, 100005 测试组",
                "tree: focus 100005 测试组",
                "list homs_fastorgtreelist (1): D004 测试组 研发中心 部门 1"), output.subList(output.size() - 5, output.size()));
    }

    @Test
    public void anOrgPickedOnTheParentChangeBillIsConfirmedAndLoaded() {
        List<String> output = onList("select 100003", "do parentchg", "f7 adminorg", "pick 300002", "answer Yes",
                "show name number");
        // Picking another org on the bill asks before discarding edits. Yes loads the picked org's
        // name and number into the bill.
        assertEquals(Arrays.asList(
                "confirm[select_org]: 切换行政组织后，当前已修改的内容将会丢失，是否继续？",
                "name = 研发中心",
                "number = D001"), output.subList(output.size() - 3, output.size()));
    }

    @Test
    public void stopUseDropsTheOrgsWithFindingsAndOpensTheDisableBillForTheOthers() {
        // An empty selection, the root and an org with an enabled child are each refused outright.
        // In the mixed selection, the three failing orgs are listed in one confirmation and only
        // 300011 goes into the disable bill. unfold shows the full htmlap text, and delrows then
        // reports the error shown.
        assertEquals(Arrays.asList(
                "tip: 请选择需要停用的组织。",
                "tip: 不能停用根组织。",
                "tip: “研发中心”下存在启用的下级组织“[测试组]”，不能停用。",
                "confirm[checkOrgStopUse]: 检测到您选择的组织有校验不通过的数据，停用组织将自动去除以下校验失败的组织，是否继续停用？"
                        + " | [旧产品部]已停用，不能再次停用。 | [人事部]下存在在职人员，不能停用。 | 市场部：存在启用中的岗位，不允许停用。",
                "opened homs_orgfastchgdisable {\"selectRowIds\":[300011]}",
                "html htmlap: <ul><li>停用后组织不能再被选用。",
                "org = 100000 环球集团",
                "billchangescene = 1004 组织停用",
                "adminorg = [300011 行政部]",
                "html htmlap: <ul><li>停用后组织不能再被选用。</li><li>停用前请先停用组织下的岗位。</li></ul>",
                "error: 请选择要执行的数据。"),
                onList("do stopuse", "select 100000", "do stopuse", "select 100002", "do stopuse",
                        "select 100003,100011,100008,100004", "do stopuse", "answer Yes",
                        "show org billchangescene adminorg", "click unfold", "do delrows"));
    }

    @Test
    public void enableUseRefusesEnabledOrgsAndOrgsUnderADisabledParentOutsideTheBatch() {
        // An already enabled org and an org under a disabled parent are refused when selected
        // alone. Selecting 100004 together with its child 100009 passes, because the disabled
        // parent is in the same batch.
        assertEquals(Arrays.asList(
                "tip: [研发中心]已启用，不允许再次启用。",
                "tip: [旧项目组]的上级行政组织已停用，不能启用。",
                "opened homs_orgfastchgenable {\"selectRowIds\":[300004,300009]}",
                "billchangescene = 1070 组织启用",
                "adminorg = [300004 旧产品部, 300009 旧项目组]",
                "parentorg_name = [环球集团_环球科技有限公司, 环球集团_环球科技有限公司_旧产品部]"),
                onList("select 100002", "do enableuse", "select 100009", "do enableuse", "select 100004,100009",
                        "do enableuse", "show billchangescene adminorg parentorg_name"));
    }

    @Test
    public void theChargePersonsAndTheirLogOpenForTheSelectedOrg() {
        // showchargeperson opens three pages carrying org, struct project and adminorg 100002. One
        // close closes all three, and the log list is then opened with selectOrgIds 300002, not
        // 100002.
        assertEquals(Arrays.asList(
                "opened homs_chargepersonset \"研发中心-部门负责人设置\" {\"org\":\"100000\",\"structproject\":\"1010\",\"adminorg\":\"100002\"}",
                "opened homs_orgdetailtopinfo {\"custom_parent_f7_prop\":\"boid\",\"structproject\":\"1010\","
                        + "\"customHREntityNumber\":\"homs_adminorgdetail\",\"currentObjectPKId\":\"100002\",\"visableChange\":\"false\"}",
                "opened hr_list of hrpi_chargeperson {\"org\":\"100000\",\"adminorg\":\"100002\"}",
                "list hrpi_chargeperson (1): 研发中心 李四 部门负责人",
                "closed homs_chargepersonset",
                "closed homs_orgdetailtopinfo",
                "closed hr_list",
                "opened bos_list of hrpi_chargepersonlog {\"selectOrgIds\":[\"300002\"]}",
                "list hrpi_chargepersonlog (1): 研发中心 李四 设置负责人"),
                onList("select 100002", "do showchargeperson", "close", "do viewchargepersonlog"));
    }
}
