/*
 * Checks how the import processes each sheet of the batch org change bill. It covers the row
 * messages of faulty files, the fields the good rows store, and refusals that fail the whole
 * import. importInto builds each script from the shared import data, the bill lines, the import
 * steps and any lines to run afterwards. It returns the output from just after the import page
 * opened. line and value then pick stored rows by name and read raw field values from their JSON.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class MultiSheetImportProcessPluginTest {

    /**
     * Opens the bill with the lines given, imports the file and plays the lines after it; what the
     * host printed from the import page on.
     */
    static List<String> importInto(String[] bill, String file, String... after) {
        // The lines are copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and a line is inserted in front.
        List<String> script = new ArrayList<>(Arrays.asList(bill));
        // The shared data goes first, so data lines inside the bill array load after it and can
        // override it.
        script.add(0, ImportStartPluginTest.DATA);
        script.addAll(Arrays.asList("do donothing_import", "set importfile " + file, "click btnok"));
        script.addAll(Arrays.asList(after));
        List<String> output = HostScript.run(script.toArray(new String[0]));
        // indexOf finds the same first line the filter found. get throws if the import page never
        // opened.
        int opened = output.indexOf(output.stream().filter(line -> line.startsWith("opened hrcs_multientityimptstart"))
                .findFirst().get());
        // Returns a view of the host output holding only the lines after the import page opened.
        return output.subList(opened + 1, output.size());
    }

    /**
     * The standard edit-status bill as the array importInto expects.
     */
    static final String[] BILL = {ImportStartPluginTest.BILL};

    @Test
    public void faultyRowsGetTheirMessagesAndNothingIsSaved() {
        // Messages name the sheet entity and the row of the file, and one row can carry several
        // messages. All ten rows here are faulty, none is imported, and the import page closes.
        assertEquals(Arrays.asList(
                "row homs_batchorgentityadd 5: 行政组织编码“HQ01”已存在，请修改",
                "row homs_batchorgentityadd 5: 不能选择自己或自己的下级行政组织为上级行政组织，请修改",
                "row homs_batchorgentityadd 6: 行政组织名称不能为空， 请修改",
                "row homs_batchorgentityadd 7: 若上级行政组织为本模板中的新增组织，需填写新增组织的行政组织编码",
                "row homs_batchorgentityadd 7: 行政组织编码“HQ09”已存在，请修改",
                "row homs_batchorgentityadd 7: 若上级行政组织为本模板中的新增组织，需填写新增组织的行政组织编码",
                "row homs_batchorgentityadd 8: 模板校验失败",
                "row homs_batchorgentityparent 5: 不能选择自己或自己的下级行政组织为上级行政组织，请修改",
                "row homs_batchorgentityparent 5: 上级行政组织的类型为“部门”，行政组织类型只能为“区域、部门”，请修改",
                "row homs_batchorgentityinfo 5: 行政组织已停用或不存在，请修改",
                "row homs_batchorgentityinfo 6: “HQ0106”/“市场部”中已存在单据“BG-003”的“信息变更”，不允许同时对组织进行多种变动操作",
                "row homs_batchorgentitydisab 5: 存在在职人员人数：1，不允许停用",
                "row homs_batchorgentitydisab 6: 停用失败，存在启用中的岗位",
                "row homs_batchorgmerge 5: 不允许将组织“采购部”合并为组织本身，请填写更多合并前组织。",
                "imported 0 of 10 rows",
                "closed hrcs_multientityimptstart"),
                importInto(BILL, "examples/impo/faults.json"));
    }

    @Test
    public void goodRowsAreCompletedAndSavedWithTheBillAndOneImportBatch() {
        // Each saved line names the sheet entity as its second word, so this gives the order in
        // which rows are saved.
        List<String> output = importInto(BILL, "examples/impo/rows.json", "store homs_batchorgentity");
        assertEquals(Arrays.asList("homs_batchorgentityadd", "homs_batchorgentityadd", "homs_batchorgentityadd",
                "homs_batchorgentityparent", "homs_batchorgentityinfo", "homs_batchorgmerge", "homs_batchorgsplit",
                "homs_batchorgentitydisab"), output.stream().filter(line -> line.startsWith("saved "))
                .map(line -> line.split(" ")[1]).collect(Collectors.toList()));
        // Searching only from the import count onward keeps to the lines printed by the store
        // command.
        List<String> stored = output.subList(output.indexOf("imported 8 of 8 rows"), output.size());
        String southChina = line(stored, "华南分公司");
        String guangzhou = line(stored, "广州部");
        // The batch value of the first added row, against which every other row's importbatch is
        // compared.
        String importBatch = value(southChina, "importbatch");
        assertEquals(Arrays.asList("300001", "1010", "1", "3", "100000"), Arrays.asList(value(southChina, "billid"),
                value(southChina, "changetype"), value(southChina, "sequence"), value(southChina, "index"),
                value(southChina, "parentorg")));
        // The new child of a new org of the file hangs under that org's generated id and is its first.
        assertEquals(Arrays.asList(value(southChina, "adminorg"), "1", importBatch),
                Arrays.asList(value(guangzhou, "parentorg"), value(guangzhou, "index"), value(guangzhou, "importbatch")));
        // Row of the info change sheet, found by its new name.
        String finance = line(stored, "财务管理部");
        // The info row keeps the old name in orgoriname and the unchanged parent 100001 in both
        // parentorg and oriparentorg.
        assertEquals(Arrays.asList("{\"zh_CN\":\"财务部\"}", "100001", "100001", "1040", "1020", importBatch),
                Arrays.asList(value(finance, "orgoriname"), value(finance, "parentorg"), value(finance, "oriparentorg"),
                        value(finance, "adminorgtype"), value(finance, "changetype"), value(finance, "importbatch")));
        // The merge row has no name field, so it is found by its beforemerge_org key.
        String merge = stored.stream().filter(l -> l.contains("beforemerge_org")).findFirst().get();
        // The merge target is the generated id of the new 广州部 org. The status is expected with its
        // quotes because value returns raw JSON.
        assertEquals(Arrays.asList("[100005]", value(guangzhou, "adminorg"), "\"2\""),
                Arrays.asList(value(merge, "beforemerge_org"), value(merge, "aftermerge_org"), value(merge, "mergesplitstatus")));
    }

    /** A new org saved from the bill's add card is a temporary org, open until 2999-12-31: its number is taken. */
    @Test
    public void anAddRowReusingTheNumberOfTheBillsNewOrgIsRefused() {
        // The card saves org HQ03 before the import, so row 5 of the add sheet, which uses that
        // number, is refused and no row is imported.
        assertEquals(Arrays.asList("row homs_batchorgentityadd 5: 行政组织编码“HQ03”已存在，请修改", "imported 0 of 8 rows"),
                importInto(new String[] {ImportStartPluginTest.BILL, "click add_new", "set name 南京部", "set number HQ03",
                        "set adminorgtype 1040", "set parentorg 100001", "set establishmentdate 2024-12-01", "do save",
                        "close", "do save"}, "examples/impo/rows.json").subList(0, 2));
    }

    /** corporate.json: HQ05 has the corporate org 100300; a new org without one takes its parent's, new or not. */
    @Test
    public void aNewOrgWithoutACorporateOrgTakesItsParents() {
        // The corporate data sits in the bill lines so it loads after the shared import data.
        List<String> stored = importInto(new String[] {"data src/test/resources/data/impo/corporate.json",
                ImportStartPluginTest.BILL}, "src/test/resources/data/impo/corporaterows.json", "store homs_batchorgentity");
        // Both new orgs expect 100300: the first from HQ05, the second through its new parent.
        assertEquals(Arrays.asList("100300", "100300"), Arrays.asList(value(line(stored, "南方一部"), "corporateorg"),
                value(line(stored, "南方一组"), "corporateorg")));
    }

    private static String line(List<String> stored, String name) {
        // Only the name field matches, unlike ImportStartPluginTest.newOrg, so a row holding the
        // name only as orgoriname is not picked. It throws if no row has it.
        return stored.stream().filter(l -> l.contains("\"name\":{\"zh_CN\":\"" + name + "\"}")).findFirst().get();
    }

    /** The JSON value of a field in a stored line. */
    private static String value(String stored, String field) {
        // Starts after the quoted key and colon, which take field.length() + 3 characters; only
        // the first occurrence of the key is read.
        String rest = stored.substring(stored.indexOf("\"" + field + "\":") + field.length() + 3);
        // Depth counts open braces and brackets, so commas inside nested objects or arrays do not
        // end the value.
        int depth = 0;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            // A comma at depth 0 ends the value, as does a closing brace below depth 0. For
            // example, "a":[1,2],"b" gives [1,2], and "b":5} gives 5.
            if (depth == 0 && c == ',' || depth < 0) {
                return rest.substring(0, i);
            }
        }
        // Reached when the value runs to the end of the line.
        return rest;
    }

    @Test
    public void aSaveThatRefusesTheRowsIsLoggedOnEachRowAndFailsTheImport() {
        // The bill is new and never saved, and every row's save is refused.
        List<String> output = importInto(new String[] {"open homs_orgbatchchgbill status=ADDNEW", "set org 100000",
                "set effdt 2025-01-01"}, "examples/impo/rows.json");
        // Each refused row prints the required owning-bill message, nothing is imported, and the
        // import page closes.
        assertEquals(Arrays.asList(
                "row homs_batchorgentityadd 5: 请填写“所属单据”。",
                "row homs_batchorgentityadd 6: 请填写“所属单据”。",
                "row homs_batchorgentityadd 7: 请填写“所属单据”。",
                "row homs_batchorgentityparent 5: 请填写“所属单据”。",
                "row homs_batchorgentityinfo 5: 请填写“所属单据”。",
                "row homs_batchorgentitydisab 5: 请填写“所属单据”。",
                "row homs_batchorgmerge 5: 请填写“所属单据”。",
                "row homs_batchorgsplit 5: 请填写“所属单据”。",
                "imported 0 of 8 rows",
                "closed hrcs_multientityimptstart"), output);
    }
}
