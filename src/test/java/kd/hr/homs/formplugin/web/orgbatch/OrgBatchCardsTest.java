/*
 * Scripts the batch org change bill's entry cards through HostScript: the info card that edits an
 * existing org, the parent card that moves one, and the add card that creates a temporary org.
 * Each test starts from run, which puts the example data and the bill before its own lines. Most
 * tests then filter the output with only and compare the kept lines in order. The last test uses
 * another example file and a new bill to check that cards save their rows against that bill's id.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

/** The entry cards of the batch org change bill: info, parent and add. */
public class OrgBatchCardsTest {

    static final String DATA = "data examples/orgbatch.json";
    static final String BILL = "open homs_orgbatchchgbill pk=1900000000000000001";

    /**
     * Builds the script as DATA, BILL and then the given lines, so every test works on the same
     * stored bill.
     */
    static List<String> run(String... lines) {
        List<String> script = new ArrayList<>(Arrays.asList(DATA, BILL));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    /** The output lines that start with one of the prefixes. */
    static List<String> only(List<String> output, String... prefixes) {
        // Filters in place and returns the same list, so callers that still need the full output
        // pass a copy. Prefixes match by startsWith, so a prefix such as adminorg also keeps
        // adminorgtype lines.
        output.removeIf(line -> Arrays.stream(prefixes).noneMatch(line::startsWith));
        return output;
    }

    @Test
    public void infoCardLoadsTheOrgWithTheRowsValuesAndItsSaveWritesTheRow() {
        // The seven shown fields follow the card's opening line, then save prints a saved line and
        // a closed line, nine lines in all. The bill's info row afterwards shows the new name.
        List<String> output = run("select 0", "click info_more",
                "show name oriparentorg_name parentorg index changetype changescene changereason",
                "set name 市场营销部", "do save", "show info_name info_changescene");
        assertTrue(output.get(1).startsWith("opened homs_batchorgentityinfo {\"sequence\":2,\"iscard\":\"isCardFalse\""));
        assertEquals(Arrays.asList("name = 市场部", "oriparentorg_name = 环球集团_华东公司", "parentorg = 100001 华东公司",
                "index = 4", "changetype = 1020 信息变更", "changescene = 2002 组织更名", "changereason = 3002 更名",
                "saved homs_batchorgentityinfo 1900000000000000011", "closed homs_batchorgentityinfo"),
                output.subList(2, 11));
        assertEquals(Arrays.asList("info_name = [市场营销部]", "info_changescene = [2002 组织更名]"),
                output.subList(output.size() - 2, output.size()));
    }

    @Test
    public void changingTheOrgOrItsTypeAsksFirstAndNoRestoresTheOld() {
        // Each adminorg or adminorgtype pick asks first. No and Cancel keep the old value. Yes
        // takes the new one and, for the org, also reloads its name and old parent path.
        List<String> output = only(run("select 0", "click parent_more",
                "f7 adminorg", "pick 100006", "answer No", "show adminorg",
                "f7 adminorg", "pick 100002", "answer Yes", "show adminorg name oriparentorg_name",
                "f7 adminorgtype", "pick 1020", "answer Cancel", "show adminorgtype",
                "f7 adminorgtype", "pick 1020", "answer Yes", "show adminorgtype"),
                "confirm", "adminorg", "name", "oriparentorg_name");
        assertEquals(Arrays.asList(
                "confirm[adminorg]: 切换行政组织后，当前已修改的内容将会丢失，是否继续？", "adminorg = 100004 测试组",
                "confirm[adminorg]: 切换行政组织后，当前已修改的内容将会丢失，是否继续？", "adminorg = 100002 研发部",
                "name = 研发部", "oriparentorg_name = 环球集团_华东公司",
                "confirm[adminorgtype]: 切换行政组织类型后，可能会导致组织的所属公司发生变化，是否继续？", "adminorgtype = 1040 部门",
                "confirm[adminorgtype]: 切换行政组织类型后，可能会导致组织的所属公司发生变化，是否继续？", "adminorgtype = 1020 公司"),
                output);
    }

    /** struct.json: 研发部 also sits under 华东公司 in the structure project 研发架构. */
    @Test
    public void infoCardShowsTheOrgsTypeRecordAndItsOtherStructureProjects() {
        // The window ends two lines before the end, past what the struct_parent_org F7 prints
        // after its filter. That filter limits choices to the current versions of orgs 100001 and
        // 100002.
        List<String> output = HostScript.run(DATA, "data src/test/resources/data/orgbatch/struct.json", BILL, "select 0",
                "click info_more", "f7 adminorg", "pick 100002", "answer Yes",
                "show departmenttype structproject struct_parent_org", "f7 struct_parent_org 0");
        assertEquals(Arrays.asList("departmenttype = 1301 研发类", "structproject = [2001 研发架构]",
                "struct_parent_org = [100001 华东公司]",
                "f7 struct_parent_org filters: [boid in [100001, 100002], iscurrentversion = 1]"),
                output.subList(output.size() - 6, output.size() - 2));
    }

    @Test
    public void aSavedInfoRowKeepsItsTypeRecords() {
        // Saving and then reopening row 0 still shows the department type record picked up when
        // org 100002 was chosen.
        List<String> output = run("select 0", "click info_more", "f7 adminorg", "pick 100002", "answer Yes", "do save",
                "select 0", "click info_more", "show departmenttype");
        assertEquals("departmenttype = 1301 研发类", output.get(output.size() - 1));
    }

    @Test
    public void newParentExcludesTheOrgAndItsChildrenAndDecidesTheChangeType() {
        List<String> output = only(run("select 0", "click parent_more", "f7 parentorg", "pick 100002",
                "show parentorg_name changetype index", "f7 parentorg", "pick 100005", "show changetype index",
                "do save", "show parent_parentorg parent_parentorg_name"),
                "f7", "parentorg_name", "changetype", "index", "parent_");
        // Only the start of the first filter is fixed: the row's org 100004 is left out both by id
        // and by boid. Removing index 3 next drops the second F7's filter line, which comes after
        // the name, type and index lines of the first pick.
        assertTrue(output.remove(0).startsWith("f7 parentorg filters: [id not in [100004], boid not in [100004]"));
        output.remove(3);
        assertEquals(Arrays.asList(
                // the org's own parent again: an info change, after the parent's other children
                "parentorg_name = 环球集团_华东公司_研发部", "changetype = 1020 信息变更", "index = 1",
                "changetype = 1030 调整上级", "index = 3",
                "parent_parentorg = [100005 华南公司]", "parent_parentorg_name = [环球集团_华南公司]"),
                output);
    }

    @Test
    public void cardRulesDefaultSceneIndexRangeAndCoopRows() {
        // The first two kept lines, the adminorg F7 filter and its confirm, are skipped. The first
        // tb_del runs with no row selected and only gives a tip. Setting index 0 falls outside 1
        // to 99999 and leaves the index at 1.
        List<String> output = only(run("select 0", "click parent_more", "f7 adminorg", "pick 100002", "answer Yes",
                "show cooporgteam", "f7 coopreltyp", "close", "click tb_del", "select 0", "click tb_del", "answer Yes", "show cooporgteam",
                "set index 0", "show index", "f7 changescene", "close", "set changescene 2002", "show changereason"),
                "cooporgteam", "tip", "confirm", "index", "f7", "changereason");
        assertEquals(Arrays.asList(
                // the affiliation (1010) is not a coop row
                "cooporgteam = [100003 市场部]",
                // the affiliation and the types already used are not offered
                "f7 coopreltyp filters: [orgteamtype.fbasedataid = 1010, id not in [1010, 1020]]",
                "tip: 请选中需要操作的行。",
                "confirm[del_row]: 你已选中1条记录，删除后将不可恢复，是否继续？", "cooporgteam = []",
                // no parent picked yet: no siblings to follow
                "tip: 请输入1-99999的整数。", "index = 1",
                "f7 changescene filters: [orgchangetype.id = 1030 and (id != 1070)]",
                // one enabled reason of the scene: chosen
                "changereason = 3002 更名"),
                output.subList(2, output.size()));
    }

    @Test
    public void newOrgTakesANumberItsCompanyAndIsKeptAsATemporaryOrg() {
        // On opening, the add card fills in the number and the default scene and reason. After
        // save the name is changed again and the close is confirmed, so the returned JSON carries
        // the saved name 数据部, not the unsaved 数据中心.
        List<String> output = run("click add_new", "show number changescene changereason", "set name 数据部",
                "f7 adminorgtype", "pick 1040", "f7 parentorg", "pick 100001", "show belongcompany parentorg_name",
                "f7 adminorgtype", "pick 1020", "answer Yes", "show belongcompany", "set establishmentdate 2024-06-01",
                "do save", "set name 数据中心",
                "close", "answer Yes", "show add_adminorg add_name add_number add_parentorg",
                "store haos_adminorgdetail");
        assertEquals(Arrays.asList("number = ORG0001", "changescene = 2001 新设组织", "changereason = 3001 业务扩张"),
                output.subList(2, 5));
        // only gets a copy here so that output keeps every line for the checks below. Changing the
        // type to 1020 after a parent is set asks first and then clears belongcompany.
        assertEquals(Arrays.asList("belongcompany = 100001 华东公司", "parentorg_name = 环球集团_华东公司",
                "confirm[select_orgtype]: 切换行政组织类型后，页面将重新显示对应的信息，原来的信息将被清空，是否继续？",
                "belongcompany = null"),
                only(new ArrayList<>(output), "belongcompany", "parentorg_name", "confirm[select_orgtype]"));
        assertTrue(output.contains(
                "confirm[close_addbill]: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 | 行政组织名称"));
        assertTrue(output.contains("returned: {\"name\":\"数据部\",\"id\":\"2000000000000000005\",\"orgId\":\"2000000000000000004\"}"));
        assertTrue(output.containsAll(Arrays.asList("add_adminorg = [2000000000000000004]", "add_name = [数据部]",
                "add_number = [ORG0001]", "add_parentorg = [100001 华东公司]")));
        // The temporary org is stored with the card's number and parent and with datastatus -1.
        assertTrue(output.get(output.size() - 1).matches(
                "haos_adminorgdetail 2000000000000000004 .*\"number\":\"ORG0001\".*\"parentorg\":100001.*\"datastatus\":\"-1\".*"));
    }

    @Test
    public void newOrgWithoutANameIsRefusedAndNoTemporaryOrgIsMade() {
        List<String> output = run("click add_new", "set adminorgtype 1040", "set parentorg 100001",
                "set establishmentdate 2024-06-01", "do save", "store haos_adminorgdetail");
        assertTrue(output.contains("error: 请填写“行政组织名称”。"));
        // Eight haos_adminorgdetail lines is what the store lists when no temporary org was added,
        // so this count follows the example data.
        assertEquals(8, only(output, "haos_adminorgdetail ").size());
    }

    /**
     * On the impo example: a stored bill with a small id and a new bill open their cards and charts with
     * their id; the rows these save are the new bill's after its first save.
     */
    @Test
    public void cardsAndChartsOfANewBillSaveItsRows() {
        // The stored bill with a small id has its add card opened and closed. A new bill is then
        // set up and its cards are used, and the last close is answered Yes before the bill is
        // saved.
        List<String> output = HostScript.run("data examples/impo.json", "open homs_orgbatchchgbill pk=300001",
                "click add_new", "close", "close", "open homs_orgbatchchgbill status=ADDNEW", "set org 100000",
                "set effdt 2025-01-01", "click add_new", "set name 数据部", "f7 adminorgtype", "pick 1040",
                "f7 parentorg", "pick 100001", "set establishmentdate 2025-01-01", "set number HQ30", "do save", "close",
                "click split_new",
                "event customcontrolap selectToSplit {}", "pick 100002",
                "event customcontrolap info_chg {\"orgList\":[{\"orgId\":100002}]}", "do save",
                "event customcontrolap disableOrg {\"orgList\":[{\"orgId\":100003}]}", "close", "close",
                "answer Yes", "do save", "store homs_batchorgentity");
        assertTrue(output.get(1).contains("\"billid\":300001,"));
        // The new bill's id is the third word of its saved line. A copy is filtered here so that
        // output still holds the rows for the next filter, which keeps only row lines whose id
        // starts with 2.
        String billId = only(new ArrayList<>(output), "saved homs_orgbatchchgbill ").get(0).split(" ")[2];
        List<String> rows = only(output, "homs_batchorgentity 2");
        assertEquals(2, rows.size()); // the add card's row and the info card's
        rows.forEach(row -> assertTrue(row, row.contains("\"billid\":" + billId + ",")));
    }
}
