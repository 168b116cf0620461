/*
 * Exercises the org difference list and its tree list by running scripts through HostScript and
 * matching output lines. afterSync runs the shared sync prelude (open, sync click, Yes answer) so
 * that later steps work on synced rows, and it trims the output to what follows the success
 * message. The cases cover refusal without a root, sync and resync, enabling, disabled rows, org
 * permission, the picker and opening a row.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class OrgDiffTempListPluginTest {

    private static final String DATA = "data examples/data.json";
    private static final String NO_ROOT = "行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。";
    /**
     * This is the expected list after a sync: three orgs, each with its parent's name (null for
     * the top one) and a 0 flag, which the enable case shows turning to 1.
     */
    private static final String SYNCED =
            "list homs_orgdifftemp (3): HQ 总公司 null 0; HQ01 华东分公司 总公司 0; HQ0101 财务部 华东分公司 0";

    /**
     * Puts the caller's lines after a four-line prelude, so three lines give a seven-slot script.
     * Only the output after the success message is returned, so callers index from their own first
     * step. If that message is missing, indexOf gives -1 and the whole output comes back.
     */
    private static List<String> afterSync(String... lines) {
        String[] script = new String[lines.length + 4];
        script[0] = DATA;
        script[1] = "open homs_orgdifftemp";
        script[2] = "click tblsyn";
        script[3] = "answer Yes";
        System.arraycopy(lines, 0, script, 4, lines.length);
        List<String> output = HostScript.run(script);
        return output.subList(output.indexOf("success: 同步成功。") + 1, output.size());
    }

    @Test
    public void openingWithoutThePlatformRootInAdminOrgsIsRefused() {
        assertEquals(Arrays.asList("error: " + NO_ROOT), HostScript.run(DATA,
                "data examples/newroot.json", "open homs_orgdifftemp"));
    }

    @Test
    public void syncAsksThenCopiesThePlatformOrgsAndRefreshes() {
        // The exact sequence shows that answering No leaves only the confirm line, while Yes
        // lists, focuses the tree root, refreshes it and reports success, in that order.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_orgdifftemp",
                "tips filtercontainerap: 同步后请核对差异，再启用到行政组织。",
                "list homs_orgdifftemp (0): ",
                "confirm[tblsyn]: 将同步苍穹系统服务云的行政组织，确定吗？",
                "confirm[tblsyn]: 将同步苍穹系统服务云的行政组织，确定吗？",
                SYNCED,
                "tree: root focused",
                "tree: refreshed",
                "success: 同步成功。"),
                HostScript.run(DATA, "open homs_orgdifftemp", "click tblsyn", "answer No", "click tblsyn",
                        "answer Yes"));
    }

    @Test
    public void resyncKeepsTheEnabledStateAndTakesNewNamesAndOrgs() {
        List<String> output = afterSync("select 100001", "click tblenable", "answer Yes",
                "data src/test/resources/data/renamed.json", "click tblsyn", "answer Yes");
        // output.toString() is the failure message, so a mismatch shows the whole output. Row HQ01
        // keeps its enabled 1 while taking the new name, and HQ0102 is added.
        assertTrue(output.toString(), output.contains("list homs_orgdifftemp (4): HQ 总公司 null 0; "
                + "HQ01 华东区域公司 总公司 1; HQ0101 财务部 华东区域公司 0; HQ0102 人事部 华东区域公司 0"));
    }

    @Test
    public void enableAsksThenEnablesTheSelectedRowsAndReloadsTheList() {
        // Items 2 to 4 are the second confirm, the save of row 100001 and the reload. The first
        // attempt was answered No, so only one save appears.
        assertEquals(Arrays.asList(
                "confirm[tblenable]: 数据启用，后续在行政组织中维护，请确定。",
                "saved homs_orgdifftemp 100001",
                "list homs_orgdifftemp (3): HQ 总公司 null 0; HQ01 华东分公司 总公司 1; HQ0101 财务部 华东分公司 0"),
                afterSync("select 100001", "click tblenable", "answer No", "show", "click tblenable", "answer Yes")
                        .subList(2, 5));
    }

    @Test
    public void treeListShowsAuditedUnfrozenRowsAndTheListShowsDisabledOnes() {
        List<String> output = HostScript.run(DATA, "data src/test/resources/data/difftree.json",
                "open homs_orgdifftreelist", "set isshowdisabled true", "close", "open homs_orgdifftemp");
        // Items 2 and 3 are the tree list before and after disabled rows are shown. The plain list
        // at the end also holds X1 and X2, which the tree list leaves out.
        assertEquals("list homs_orgdifftreelist (2): X5 另一个启用的 1; X3 启用的 1", output.get(2));
        assertEquals("list homs_orgdifftreelist (3): X4 未启用的 0; X5 另一个启用的 1; X3 启用的 1", output.get(3));
        assertEquals("list homs_orgdifftemp (5): X1 冻结的 null 1; X2 暂存的 null 1; X3 启用的 null 1; "
                + "X4 未启用的 null 0; X5 另一个启用的 null 1", output.get(output.size() - 1));
    }

    @Test
    public void userWithoutAllOrgsSeesAndFiltersOnlyPermittedOrgs() {
        List<String> output = afterSync("data src/test/resources/data/perm-finance.json", "close",
                "open homs_orgdifftemp");
        // Reopening after the finance permission line adds a parent org filter on the permitted
        // org before the tip and the list, so only one row remains.
        assertEquals(Arrays.asList("closed bos_list", "opened bos_list of homs_orgdifftemp",
                "filter parentorg.name: 财务部=100002",
                "tips filtercontainerap: 同步后请核对差异，再启用到行政组织。",
                "list homs_orgdifftemp (1): HQ0101 财务部 华东分公司 0"), output);
    }

    @Test
    public void pickerHidesTheShowDisabledSwitchAndShowsNoTip() {
        List<String> output = afterSync("open homs_orgdiffstruct status=ADDNEW", "f7 adminorg",
                "show isshowdisabled", "pick 100002", "show adminorg");
        // Opening through the picker must give no tips line at all, unlike the list opened
        // directly.
        assertFalse(output.toString(), output.stream().anyMatch(line -> line.startsWith("tips")));
        assertTrue(output.contains("isshowdisabled: visible=false"));
        assertEquals("adminorg = 100002 财务部", output.get(output.size() - 1));
    }

    @Test
    public void withoutARootSyncAndImportShowTheMessage() {
        List<String> output = HostScript.run(DATA, "open homs_orgdifftemp",
                "data examples/newroot.json", "click tblsyn", "do importdata");
        // Items 0 to 2 come from opening. After the second data line, both the sync click and the
        // import show the root text as a message rather than as the error seen on open.
        assertEquals(Arrays.asList("message: " + NO_ROOT, "message: " + NO_ROOT), output.subList(3, 5));
    }

    @Test
    public void openingARowMarksItAndNamesItInTheCaption() {
        // Modify opens the selected row by pk, with the row's name in the caption and a ue_param
        // flag. New opens the form with no pk or caption.
        assertEquals(Arrays.asList(
                "opened homs_orgdifftemp pk=100001 \"行政组织-华东分公司\" {\"ue_param\":\"true\"}",
                "closed homs_orgdifftemp",
                "opened homs_orgdifftemp"),
                afterSync("select 100001", "do modify", "close", "do new"));
    }
}
