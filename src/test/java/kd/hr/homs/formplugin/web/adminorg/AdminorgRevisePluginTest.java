/*
 * Exercises the org revise host page and its detail revise page through scripted host runs. Tests
 * open the host for an org, start a revise, set fields and answer confirmations, then compare
 * printed lines. The lines checked include the version list sent to the version control, the
 * visibility of the revise and save buttons, and refusals for missing permission or a running
 * task. They also include the parent checks, the type-change and leave-with-changes confirmations,
 * and the to-be-disabled date. Many tests compare a fixed slice of the output, so a line printed
 * earlier or later by the pages shifts what that slice holds.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgRevisePluginTest {

    private static final String DATA = "data examples/adminorg/history.json";
    private static final String CHECKS = "data src/test/resources/data/adminorg/revise-checks.json";
    /**
     * Opens the host for org 100001, whose two versions 3000000011 and 3000000010 appear in the
     * first test.
     */
    private static final String OPEN_COMPANY = "open homs_adminorgrevise orgBoId=100001";

    /** The output without the data sent to the version control (its select events carry a time). */
    private static List<String> run(String... lines) {
        // Tests that call run see indices without the version control data lines. Tests that call
        // HostScript.run directly still get them.
        return HostScript.run(lines).stream().filter(line -> !line.startsWith("data customcontrolap"))
                .collect(Collectors.toList());
    }

    @Test
    public void theHostListsTheVersionsAndReviseEditsTheOneShown() {
        // Calls HostScript.run directly because the initial version data line is compared in full
        // here.
        List<String> output = HostScript.run(DATA, OPEN_COMPANY, "do revise",
                "show revise save changetype changescene changereason parentorg parentorg_name");
        // The detail page opens on the version with datastatus 1 and isCurrentVersion true. After
        // revise, the revise button hides and save shows, and the change type, scene and reason
        // are prefilled.
        assertEquals(Arrays.asList(
                "opened homs_adminorgrevise {\"orgBoId\":\"100001\"}",
                "opened homs_adminorgdetailrevise pk=3000000011 {\"isCurrentVersion\":true,\"fromPage\":\"page_custom_param\"}",
                "data customcontrolap: {\"data\":{\"versions\":[{\"id\":\"3000000011\",\"name\":\"环球科技有限公司\","
                        + "\"bsed\":\"2021-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\"},{\"id\":\"3000000010\","
                        + "\"name\":\"环球科技公司\",\"bsed\":\"2018-01-01\",\"bsled\":\"2020-12-31\",\"datastatus\":\"2\"}],"
                        + "\"selectedId\":\"3000000011\"},\"code\":\"200\",\"errorMessage\":\"\",\"eventName\":\"init\","
                        + "\"eventStatus\":\"init\"}",
                "revise: visible=false",
                "save: visible=true",
                "changetype = 1100 修订",
                "changescene = 1100 组织修订",
                "changereason = 1101 信息修订",
                "parentorg = 3000000000 环球集团",
                "parentorg_name = 环球集团"), output);
    }

    @Test
    public void reviseFromTheTreeListStoresANewVersionLogsItAndRenamesTheTab() {
        List<String> output = HostScript.run(DATA, "open homs_fastorgtreelist", "select 100001", "do revise",
                "do revise", "set name 环球科技（集团）有限公司", "do save", "show name save revise", "do reviserecord",
                "close", "close", "node 100001");
        // The tab title carries the new name once saved, so its index anchors what follows. The
        // next line is the refreshed version list with the new version first, then the three shown
        // lines, and saved + 8 holds the revision log entry.
        int saved = output.indexOf("title: 行政组织-环球科技（集团）有限公司");
        assertTrue(String.join("\n", output), saved > 0);
        assertTrue(output.get(saved + 1), output.get(saved + 1).startsWith("data customcontrolap: {\"data\":{\"versions\":"
                + "[{\"id\":\"2000000000000000006\",\"name\":\"环球科技（集团）有限公司\",\"bsed\":\"2021-01-01\""));
        assertEquals(Arrays.asList("name = 环球科技（集团）有限公司", "save: visible=false", "revise: visible=true"),
                output.subList(saved + 2, saved + 5));
        assertTrue(output.get(saved + 8), output.get(saved + 8).contains("“行政组织名称”由“环球科技有限公司”修订为“环球科技（集团）有限公司”"));
        // After both pages close, expanding node 100001 lists the company under its new name and
        // its child with the new name as parent.
        assertTrue(output.contains("list homs_fastorgtreelist (2): C001 环球科技（集团）有限公司 环球集团 公司 1; "
                + "D001 研发中心 环球科技（集团）有限公司 部门 1"));
    }

    @Test
    public void theRevisedVersionStaysAsTheLogsBeforeRecord() {
        List<String> output = HostScript.run(DATA, "open homs_fastorgtreelist", "select 100001", "do revise",
                "do revise", "set simplename 环球科技", "do save", "store haos_adminorgdetail");
        // As with the info fields, the revised version keeps its row with datastatus -2. The org's
        // own row 100001 takes the new simple name and points at the new version through
        // sourcevid.
        assertTrue(output.stream().anyMatch(line -> line.startsWith("haos_adminorgdetail 3000000011 ")
                && line.contains("\"datastatus\":\"-2\"")));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("haos_adminorgdetail 100001 ")
                && line.contains("\"sourcevid\":2000000000000000006") && line.contains("\"simplename\":{\"zh_CN\":\"环球科技\"}")));
    }

    @Test
    public void withoutTheQueryPermissionNoVersionIsShown() {
        // Without the query permission an error is printed, and both panels holding the version
        // view stay hidden.
        assertEquals(Arrays.asList(
                "opened homs_adminorgrevise {\"orgBoId\":\"100001\"}",
                "error: 无“历史记录查看”的“查询”权限，请联系管理员。",
                "flexpanelap2: visible=false",
                "left_flex: visible=false"),
                run(DATA, "data src/test/resources/data/adminorg/perm-noitems.json", OPEN_COMPANY,
                        "show flexpanelap2 left_flex"));
    }

    @Test
    public void reviseNeedsTheRevisePermissionItsDataRuleAndNoRunningTask() {
        // Each permission file lacks one requirement, and the refusal is expected as the last
        // printed line.
        assertEquals("error: 无“历史记录查看”的“组织修订”权限，请联系管理员。", last(run(DATA,
                "data src/test/resources/data/adminorg/perm-query-only.json", OPEN_COMPANY, "do revise")));
        assertEquals("error: 无“历史记录查看”的“组织修订”数据规则权限，请联系管理员。", last(run(DATA,
                "data src/test/resources/data/adminorg/perm-no-datarule.json", OPEN_COMPANY, "do revise")));
        // Org 100002 has a running operate task, so revise only shows a tip and save stays hidden.
        // Indices 0 and 1 are the two opened pages, because run removes the data line.
        assertEquals(Arrays.asList("tip: “研发中心”存在正在执行的操作任务，请等待任务完成后再操作。", "save: visible=false"),
                run(DATA, "open homs_adminorgrevise orgBoId=100002", "do revise", "show save").subList(2, 4));
    }

    @Test
    public void aVersionRevisedMeanwhileElsewhereMustBeRefreshedFirst() {
        // The data loaded after the page opened changes the stored version, so revise finds the
        // shown version out of date and asks for a refresh.
        assertEquals("tip: “环球科技有限公司”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。", last(run(DATA, OPEN_COMPANY,
                "data src/test/resources/data/adminorg/revised-elsewhere.json", "do revise")));
    }

    @Test
    public void aDisabledOrgCannotBeRevisedButItsLogCanBeRead() {
        // Org 100003 is disabled: revise is hidden, but the revision record button stays visible.
        assertEquals(Arrays.asList("revise: visible=false", "reviserecord: visible=true"),
                run(DATA, "open homs_adminorgrevise orgBoId=100003", "show revise reviserecord").subList(2, 4));
    }

    @Test
    public void aParentThatIsDisabledOrBeingDisabledIsRefused() {
        // Trace: 3000000030 is refused as disabled. 3000000021 is refused for a disable in a
        // pending bill, which also clears parentorg. 3000000040 is refused as flagged to be
        // disabled. 3000000000 is accepted and fills parentorg_name.
        assertEquals(Arrays.asList(
                "tip: 上级行政组织已停用，请重新选择。",
                "tip: 上级行政组织在在途单据（编号：TY-0001）中做了“停用”操作，不能调整到该组织下，请修改。",
                "parentorg = null",
                "tip: 上级行政组织已待停用，请修改。",
                "parentorg = 3000000000 环球集团",
                "parentorg_name = 环球集团"),
                run(DATA, CHECKS, OPEN_COMPANY, "do revise", "set parentorg 3000000030", "set parentorg 3000000021",
                        "show parentorg", "set parentorg 3000000040", "set parentorg 3000000000",
                        "show parentorg parentorg_name").subList(2, 8));
    }

    @Test
    public void aTypeChangeAsksAndCancelGoesBackToTheVersionShown() {
        String confirm = "confirm[chgOrgType]: 切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否继续？";
        // Answering No to the type confirmation keeps type 1020. Answering Yes switches to 1040,
        // which sets the belonging company to the group and hides the company panel. Cancel then
        // lists the three changed fields, and answering Yes drops them, showing type 1020 again
        // with save hidden.
        assertEquals(Arrays.asList(confirm, "adminorgtype = 1020 公司", confirm, "adminorgtype = 1040 部门",
                "belongcompany = 3000000000 环球集团", "companyinfoflex: visible=false",
                "confirm[cancel]: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 | 行政组织类型 | 公司类型 | 所属公司",
                "adminorgtype = 1020 公司", "save: visible=false"),
                run(DATA, OPEN_COMPANY, "do revise", "set adminorgtype 1040", "answer No", "show adminorgtype",
                        "set adminorgtype 1040", "answer Yes", "show adminorgtype belongcompany companyinfoflex",
                        "do cancel", "answer Yes", "show adminorgtype save").subList(2, 11));
    }

    @Test
    public void switchingVersionWithChangesAsksFirst() {
        // Selecting another version with unsaved changes asks first. Cancel keeps the edited name.
        // Yes loads version 3000000010 and leaves editing, so revise shows again.
        List<String> output = run(DATA, OPEN_COMPANY, "do revise", "set name 环球科技（集团）有限公司",
                "event customcontrolap select {\"eventArgs\":{\"orgId\":\"3000000010\"}}", "answer Cancel", "show name",
                "event customcontrolap select {\"eventArgs\":{\"orgId\":\"3000000010\"}}", "answer Yes", "show name",
                "show revise");
        String confirm = "confirm[selectOrg]: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 | 行政组织名称";
        assertEquals(Arrays.asList(confirm, "name = 环球科技（集团）有限公司", confirm, "name = 环球科技公司",
                "revise: visible=true"), output.subList(2, output.size()));
    }

    @Test
    public void reTickingTheToBeDisabledFlagOfAFlaggedOrgBringsItsDateBack() {
        // Org 100004 in the checks data is already flagged with a date. Unticking the flag clears
        // the date, and ticking it again brings back the stored date.
        assertEquals(Arrays.asList("tobedisabledate = null", "tobedisabledate = 2025-12-31 00:00:00"),
                run(DATA, CHECKS, "open homs_adminorgrevise orgBoId=100004", "do revise", "set tobedisableflag false",
                        "show tobedisabledate", "set tobedisableflag true", "show tobedisabledate").subList(2, 4));
        // For the unflagged company, ticking the flag fills in 2021-01-01, the bsed of its version
        // in effect shown in the first test.
        assertTrue(run(DATA, OPEN_COMPANY, "do revise", "set tobedisableflag true", "show tobedisabledate")
                .contains("tobedisabledate = 2021-01-01 00:00:00"));
    }

    private static String last(List<String> output) {
        // Throws IndexOutOfBoundsException on empty output.
        return output.get(output.size() - 1);
    }
}
