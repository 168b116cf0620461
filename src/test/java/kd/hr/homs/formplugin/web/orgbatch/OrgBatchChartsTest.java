/*
 * Scripts the split and merge charts that the batch bill opens, and the disable list opened from
 * them. Each test sends customcontrolap events, picks and confirms through run. It then checks
 * tips, confirms, the JSON the chart returns to the bill, the bill fields that JSON fills and the
 * homs_batchorgentity rows saved. The cases cover refusing a split into the org alone, orgs
 * already in another split or merge, disabled orgs and undo without adjustments. They also cover
 * revoking an info change before an org is disabled or kept.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.OrgBatchCardsTest.only;
import static kd.hr.homs.formplugin.web.orgbatch.OrgBatchCardsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The split and merge charts of the batch bill, and the disable list they open. */
public class OrgBatchChartsTest {

    /**
     * Chart event that starts adding an org, sent with org 100002 in its org list. The first test
     * then fills and saves the add card it opens.
     */
    private static final String ADD_ALGORITHM_DEPT = "event customcontrolap add_org {\"orgList\":[{\"orgId\":100002}]}";

    @Test
    public void splitIntoItselfIsRefusedAndASplitWithANewOrgIsSavedAndWrittenToTheBill() {
        // The first confirm has 100002 as its own only target and is refused. After the new org is
        // saved from the add card, the second confirm returns scene 2006, reason 3007 and the new
        // org as the one to save.
        List<String> output = run("click split_new", "event customcontrolap selectToSplit {}", "pick 100002",
                "event customcontrolap selectTargetSplit {}", "pick 100002", "do confirm", ADD_ALGORITHM_DEPT,
                "set name 算法部", "f7 adminorgtype", "pick 1040", "f7 parentorg", "pick 100002", "set establishmentdate 2024-06-01",
                "do save", "close", "do confirm", "show split_origin_id to_split_org split_target_org add_adminorg add_name",
                "store homs_batchorgentity");
        assertTrue(output.contains("tip: 不允许将组织“研发部”拆分为组织本身，请选择更多拆分后组织。"));
        assertTrue(output.contains("returned: {\"split_origin_id\":100002,\"to_split_org\":100002,\"changescene\":2006,"
                + "\"toSaveOrgIdSet\":[2000000000000000004],\"split_target_org\":[100002,2000000000000000004],"
                + "\"changereason\":3007,\"deleteOrgIdSet\":[]}"));
        assertTrue(output.containsAll(Arrays.asList("split_origin_id = [100002]", "to_split_org = [100002 研发部]",
                "split_target_org = [[100002 研发部, 2000000000000000004 算法部]]",
                "add_adminorg = [2000000000000000004]", "add_name = [算法部]")));
        // the new org's row is confirmed (2); one row per target and one for the split org (after 0)
        List<String> rows = only(output, "homs_batchorgentity");
        // rows.get(0) is the new org's add row (changetype 1010) and rows.get(3) is the split
        // org's own row, so the two target rows sit between them.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).matches(".*\"changetype\":1010,\"mergesplitstatus\":\"2\".*"));
        assertTrue(rows.get(3).matches(".*\"changetype\":1090.*\"beforesplitorgid\":100002,\"aftersplitorgid\":0,.*"));
    }

    @Test
    public void mergeConfirmsTheChartsAdjustmentsAndDeletesTheUndoneOnes() {
        // Merges 100003 and 100006 into 100001. 100006 is disabled from the chart, keeping 100003
        // first asks to revoke its info change, and 100001 gets an info change. The returned JSON
        // then saves 100001 and 100006 and lists 100003 under deleteOrgIdSet.
        List<String> output = run("click merge_new", "f7 tobemergeorg", "pick 100003,100006",
                "event customcontrolap exist_org_f7 {}", "pick 100001",
                "event customcontrolap disable_after_merge {\"orgList\":[{\"orgId\":100006}]}", "do save", "close",
                "event customcontrolap reserved_after_merge {\"orgList\":[{\"orgId\":100003}]}", "answer Yes",
                "event customcontrolap info_chg {\"orgList\":[{\"orgId\":100001}]}", "set name 华东区域公司", "do save",
                "do confirm", "show merge_origin_id merge_target_org to_merge_org info_adminorg disable_adminorg");
        assertTrue(output.contains("confirm[reserved_after_merge]: 此操作需撤销该组织的“信息变更”记录，请确认。"));
        assertTrue(output.contains("returned: {\"targetorg\":100001,\"originTargetOrg\":0,\"tobemergeorg\":[100003,100006],"
                + "\"changescene\":2005,\"toSaveOrgIdSet\":[100001,100006],\"changereason\":3006,\"deleteOrgIdSet\":[100003]}"));
        // The last five lines are the bill fields that the returned JSON fills.
        assertEquals(Arrays.asList("merge_origin_id = [100001]", "merge_target_org = [100001 华东公司]",
                "to_merge_org = [[100003 市场部, 100006 销售部]]", "info_adminorg = [100001 华东公司]",
                "disable_adminorg = [100006 销售部]"), output.subList(output.size() - 5, output.size()));
    }

    @Test
    public void undoNeedsAdjustedOrgsAndTakesTheirChildrenAlong() {
        // Undo on 100001, which has no adjustment, only gives a tip. Undo on 100003 asks first and
        // names one selected org.
        List<String> output = only(run("click merge_new",
                "event customcontrolap merge_undo_adjustment {\"orgList\":[{\"orgId\":100001}]}",
                "event customcontrolap merge_undo_adjustment {\"orgList\":[{\"orgId\":100003}]}", "answer Yes",
                "store homs_batchorgentity"), "tip", "confirm", "homs_batchorgentity");
        assertEquals("tip: 请选中调整过的组织再操作。", output.get(0));
        assertEquals("confirm[undoMergeSplit]: 你已选中1个组织，将同时撤销选中组织及其下级组织的调整记录，撤销后将不可恢复，是否继续？",
                output.get(1));
        // Yes marks both orgs' adjustments to be deleted (1)
        assertEquals(2, output.stream().filter(line -> line.contains("\"mergesplitstatus\":\"1\"")).count());
    }

    @Test
    public void chartChecksRefuseOrgsOfOtherSplitsAndDisabledOrgs() {
        // Only tips are kept. The first comes from a merge confirm without a target org. Then 研发部
        // is refused twice because the bill's split already holds it. Last, target 100007 is
        // refused as disabled.
        List<String> output = only(run("click split_new", "event customcontrolap selectToSplit {}", "pick 100002",
                "event customcontrolap selectTargetSplit {}", "pick 100003", "do confirm",
                "click merge_new", "set tobemergeorg 100002", "do confirm", "event customcontrolap exist_org_f7 {}",
                "pick 100001", "do confirm", "close", "answer Yes",
                "click split_new", "event customcontrolap selectToSplit {}", "pick 100006",
                "set split_target_org 100007", "do confirm"), "tip");
        assertEquals(Arrays.asList("tip: 请选择合并后组织。", "tip: 组织“研发部”已在本单的合并或拆分中，请重新选择。",
                "tip: 组织“研发部”已在本单的合并或拆分中，请重新选择。", "tip: 组织“旧客服部”已停用，请重新选择。"), output);
    }

    @Test
    public void aNewOrgEditedInTheChartAfterItsUndoKeepsItsMasterData() {
        String newOrg = "{\"orgList\":[{\"orgId\":2000000000000000004}]}";
        // The new org made on the add card is picked as a split target, its disable is cancelled
        // and its detail is edited in the chart. The store then lists one detail line starting
        // with 2, carrying the new name.
        List<String> output = only(run("click add_new", "set name 数据部", "set adminorgtype 1040", "set parentorg 100001",
                "set establishmentdate 2024-06-01", "do save", "close", "click split_new",
                "event customcontrolap selectToSplit {}", "pick 100002", "event customcontrolap selectTargetSplit {}",
                "pick 2000000000000000004", "event customcontrolap cancelDisable " + newOrg,
                "event customcontrolap edit_detail " + newOrg, "set name 数据中心", "do save", "close", "do confirm",
                "store haos_adminorgdetail"), "haos_adminorgdetail 2");
        assertEquals(1, output.size());
        assertTrue(output.get(0).contains("\"name\":{\"zh_CN\":\"数据中心\"}"));
    }

    @Test
    public void chartSceneChangeClearsTheReasonAndClosingWithChangesAsks() {
        // The scene F7 lists scenes of change type 1080 except 1070. Choosing 2001 fills reason
        // 3001, and clearing the scene clears the reason. Closing with changes asks and names the
        // changed fields: Cancel keeps the chart open and Yes closes it.
        List<String> output = only(run("click merge_new", "f7 changescene", "close", "set changescene 2001",
                "show changereason", "set changescene \"\"", "show changereason", "close", "answer Cancel", "close",
                "answer Yes"), "f7", "changereason", "confirm", "closed");
        assertEquals(Arrays.asList("f7 changescene filters: [orgchangetype.id = 1080 and (id != 1070)]",
                "closed bos_listf7", "changereason = 3001 业务扩张", "changereason = null",
                "confirm[close_confirm]: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 | changescene | changereason",
                "confirm[close_confirm]: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 | changescene | changereason",
                "closed homs_batchorgmergechart"), output);
    }

    @Test
    public void disableListHasOneRowPerOrgAsksBeforeDeletingAndReturnsItsRows() {
        // The subList leaves out the first and last kept lines; the last is the chart reply
        // checked below. delete_all with nothing selected gives a tip, and delete_one is answered
        // No. Switching the row's org to 100006 is refused once and then accepted, which reloads
        // the parent as 100005.
        List<String> output = only(run("click split_new",
                "event customcontrolap disableOrg {\"orgList\":[{\"orgId\":100003}]}", "answer Yes",
                "show adminorg parentorg changescene", "do delete_all", "select 0", "do delete_one", "answer No",
                "set adminorg 100006 0", "answer No", "show adminorg", "set adminorg 100006 0", "answer Yes",
                "show parentorg", "do save", "close"),
                "confirm", "adminorg", "parentorg", "changescene", "tip", "returned", "data");
        assertEquals(Arrays.asList("confirm[disableOrg]: 此操作需撤销该组织的“信息变更”记录，请确认。",
                "adminorg = [100003 市场部]", "parentorg = [100001 华东公司]", "changescene = [2004 组织撤销]",
                "tip: 请选择要执行的数据。", "confirm[delete_one]: 删除选中的数据后将无法恢复（选中条数：1），确定要删除吗？",
                "confirm[select_org]: 切换行政组织后，当前已修改的内容将会丢失，是否继续？", "adminorg = [100003 市场部]",
                "confirm[select_org]: 切换行政组织后，当前已修改的内容将会丢失，是否继续？", "parentorg = [100005 华南公司]",
                "returned: [2000000000000000004]"), output.subList(1, output.size() - 1));
        // Once the list closes, the chart's reply marks 100006 with change type disable.
        assertTrue(output.get(output.size() - 1).matches(
                "data customcontrolap: .*\"changeType\":\"disable\",\"hasPermission\":\"1\",\"id\":\"100006\".*"));
    }

    @Test
    public void disableListDescriptionReachesTheBillsDisableEntry() {
        // The description is set on row 0 of the disable list. After save, close and confirm, it
        // shows in the bill's disable entry.
        List<String> output = run("click merge_new", "f7 tobemergeorg", "pick 100003,100006",
                "event customcontrolap exist_org_f7 {}", "pick 100001",
                "event customcontrolap disable_after_merge {\"orgList\":[{\"orgId\":100006}]}",
                "set changedescription 并入华东公司后撤销 0", "do save", "close", "do confirm", "show disable_changedescription");
        assertEquals("disable_changedescription = [并入华东公司后撤销]", output.get(output.size() - 1));
    }

    @Test
    public void chartCardReopensItsUnsavedRowAndEditingASplitReplacesItsRows() {
        // A disable of 100007 is saved and then cancelled, and 100005 gets a saved info change
        // that edit_detail reopens. The split of 100006 is confirmed with target 100003, reopened
        // from the bill and edited to target 100001.
        List<String> output = run("click split_new", "event customcontrolap selectToSplit {}", "pick 100006",
                "event customcontrolap disableOrg {\"orgList\":[{\"orgId\":100007}]}", "do save", "close",
                "event customcontrolap cancelDisable {\"orgList\":[{\"orgId\":100007}]}",
                "event customcontrolap info_chg {\"orgList\":[{\"orgId\":100005}]}", "set name 华南区域", "do save",
                "event customcontrolap edit_detail {\"orgList\":[{\"orgId\":100005}]}", "show name", "close",
                "event customcontrolap selectTargetSplit {}", "pick 100003", "do confirm",
                "select 0", "click split_more", "show split_target_org",
                "event customcontrolap stopTargetSplit {\"orgList\":[{\"orgId\":100003}]}",
                "event customcontrolap selectTargetSplit {}", "pick 100001", "do confirm", "store homs_batchorgentity");
        // Cancelling the disable sends the node back with an empty change type.
        assertTrue(output.stream().anyMatch(line -> line.matches(
                "data customcontrolap: .*\"changeType\":\"\".*\"eventName\":\"cancelDisable\".*")));
        // The reopened card carries the row's own pk, the card flag set to true and mergeSplit 1.
        assertTrue(output.contains("opened homs_batchorgentityinfo pk=2000000000000000007 {\"sequence\":2,\"iscard\":\"isCardTrue\","
                + "\"org\":100000,\"billid\":1900000000000000001,\"id\":2000000000000000007,\"orgid\":\"100005\",\"mergeSplit\":\"1\"}"));
        assertTrue(output.containsAll(Arrays.asList("name = 华南区域", "split_target_org = [100003 市场部]")));
        // the confirmed info change and the edited split: 100006 now splits into 100001 only
        List<String> rows = only(output, "homs_batchorgentity");
        assertEquals(3, rows.size());
        // Row 0 is the info change with the new name, confirmed as status 2. Row 1 is the edited
        // split, which now points at 100001.
        assertTrue(rows.get(0).matches(".*\"name\":\\{\"zh_CN\":\"华南区域\"}.*\"mergesplitstatus\":\"2\".*"));
        assertTrue(rows.get(1).contains("\"beforesplitorgid\":100006,\"aftersplitorgid\":100001"));
    }
}
