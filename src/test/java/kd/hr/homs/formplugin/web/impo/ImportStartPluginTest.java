/*
 * Checks the import buttons of the batch org change bill and what an import does to the bill.
 * Import is refused until the managing org and effective date are filled, and while the bill is
 * approved. Otherwise it opens the multi-entity import page with the bill id, org and date as
 * custom parameters. After a good import the bill's earlier rows and their new orgs are removed
 * and the imported rows shown, after a failed one the rows stay, and a bill saved from the form
 * takes an import.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class ImportStartPluginTest {

    /**
     * Shared with MultiSheetImportProcessPluginTest, which builds its scripts on this data and
     * bill.
     */
    static final String DATA = "data examples/impo.json";
    /**
     * Bill 300001 in edit status already holds org 100000 and an effective date, so an import on
     * it passes the checks.
     */
    static final String BILL = "open homs_orgbatchchgbill pk=300001 status=EDIT";

    @Test
    public void importAsksForTheOrgThenAnEditableStatusAndTheDate() {
        // Trace: a new bill first lacks the org, then the date once the org is set. Bill 300002 is
        // refused as approved both before and after its date is cleared, so the approved check
        // comes before the date check.
        assertEquals(Arrays.asList(
                "tip: 请先填写组织体系管理组织。",
                "tip: 请先填写组织调整生效日期。",
                "tip: 审核通过的单据不能导入。",
                "tip: 审核通过的单据不能导入。",
                "tip: 请先填写组织调整生效日期。"),
                tips(HostScript.run(DATA, "open homs_orgbatchchgbill status=ADDNEW", "do donothing_import",
                        "set org 100000", "do donothing_import", "close",
                        "open homs_orgbatchchgbill pk=300002", "do donothing_import", "set effdt \"\"",
                        "do donothing_import")));
    }

    private static List<String> tips(List<String> output) {
        // Removes the non-tip lines from the given list in place and returns that same list.
        output.removeIf(line -> !line.startsWith("tip:"));
        return output;
    }

    @Test
    public void importOpensTheImportPageWithTheBillAndItsOrg() {
        // get(1) is the line after the bill opened. effDate, org and org.name come from the bill,
        // billid from its pk, and oppluginPath names the class that processes the imported rows.
        assertEquals("opened hrcs_multientityimptstart {\"BillFormId\":\"homs_batchorgentityadd\",\"customParams\":"
                + "{\"effDate\":\"2025-01-01 00:00:00\",\"org.name\":\"集团本部\",\"org\":\"100000\",\"billid\":300001},"
                + "\"ListName\":\"批量组织变动\",\"oppluginPath\":\"kd.hr.homs.formplugin.web.impo.MultiSheetImportProcessPlugin\","
                + "\"radiofield2\":false,\"radiofield1\":false,\"entityid\":\"homs_orgbatchchgbill\"}",
                HostScript.run(DATA, BILL, "do donothing_import").get(1));
    }

    @Test
    public void templateDownloadOpensTheTemplatePage() {
        assertEquals("opened hrcs_dlmultientitytmpl {\"BillFormId\":\"homs_batchorgentityadd\",\"TemplateType\":\"IMPT\"}",
                HostScript.run(DATA, BILL, "do donothing_tempdownload").get(1));
    }

    @Test
    public void afterAGoodImportTheBillsOtherRowsAndTheirNewOrgsAreDeletedAndItsNewRowsShown() {
        // The file is chosen by setting importfile on the import page, and btnok runs the import.
        List<String> output = HostScript.run(DATA, BILL, "do donothing_import", "set importfile examples/impo/rows.json",
                "click btnok", "show add_name parent_adminorg info_name disable_adminorg", "store homs_batchorgentity",
                "store haos_adminorgdetail");
        // The three added orgs are shown in file order.
        assertTrue(output.contains("add_name = [华南分公司, 广州部, 深圳部]"));
        assertTrue(output.contains("parent_adminorg = [100003 人事部]"));
        assertTrue(output.contains("info_name = [财务管理部]"));
        assertTrue(output.contains("disable_adminorg = [100004 行政部]"));
        // After the import the bill switches to the add tab.
        assertTrue(output.contains("tab tabap: tabpage_add"));
        // Row 400001 and admin org 100099, present before the import, must be gone, while a row
        // 400003 must be stored.
        assertFalse(output.stream().anyMatch(line -> line.startsWith("homs_batchorgentity 400001 ")));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("homs_batchorgentity 400003 ")));
        assertFalse(output.stream().anyMatch(line -> line.startsWith("haos_adminorgdetail 100099 ")));
    }

    @Test
    public void afterAGoodImportTheMergeAndSplitEntriesShowTheImportedRows() {
        List<String> output = HostScript.run(DATA, BILL, "do donothing_import", "set importfile examples/impo/rows.json",
                "click btnok", "show merge_origin_id to_merge_org merge_changescene split_origin_id split_target_org",
                "store homs_batchorgentity");
        // The new orgs get generated ids, so they are read back from the stored rows before the
        // expected merge and split lines are built.
        String guangzhou = newOrg(output, "广州部");
        String shenzhen = newOrg(output, "深圳部");
        // The five shown lines directly follow the tab switch line.
        assertEquals(Arrays.asList("merge_origin_id = [" + guangzhou + "]", "to_merge_org = [[100005 采购部]]",
                "merge_changescene = [18 组织合并]", "split_origin_id = [100006]",
                "split_target_org = [[" + shenzhen + " 深圳部, 100009 客服部]]"), output.subList(output.indexOf(
                        "tab tabap: tabpage_add") + 1, output.indexOf("tab tabap: tabpage_add") + 6));
        // The merge row is stored with changetype 1080 and beforemerge_org, the split row with
        // 1090 and beforesplit_org.
        assertTrue(output.stream().anyMatch(line -> line.matches(".*\"changetype\":1080.*\"beforemerge_org\".*")));
        assertTrue(output.stream().anyMatch(line -> line.matches(".*\"changetype\":1090.*\"beforesplit_org\".*")));
    }

    /** The admin org made for a new org of the import, from its stored row. */
    private static String newOrg(List<String> output, String name) {
        // Takes the first line with the name as any zh_CN value, and throws NoSuchElementException
        // if no line has it.
        String row = output.stream().filter(line -> line.contains("{\"zh_CN\":\"" + name + "\"}")).findFirst().get();
        // The leading greedy .* keeps the digits of the last "adminorg" key in the line. The quote
        // before the key keeps parent_adminorg from matching, so a line ending in "adminorg":2001}
        // gives 2001.
        return row.replaceAll(".*\"adminorg\":(\\d+).*", "$1");
    }

    @Test
    public void afterAFailedImportTheBillKeepsItsRows() {
        List<String> output = HostScript.run(DATA, BILL, "do donothing_import", "set importfile examples/impo/faults.json",
                "click btnok", "show entryentity_add", "store homs_batchorgentity");
        // The failed import leaves the earlier row 400001 both in the entry and in the store.
        assertTrue(output.contains("entryentity_add = [400001]"));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("homs_batchorgentity 400001 ")));
    }

    @Test
    public void aNewBillSavedFromTheFormIsInStatusAAndTakesAnImport() {
        List<String> output = HostScript.run(DATA, "open homs_orgbatchchgbill status=ADDNEW", "set org 100000",
                "set effdt 2025-01-01", "do save", "store homs_orgbatchchgbill", "do donothing_import",
                "set importfile examples/impo/rows.json", "click btnok", "show add_name");
        // The bill saved from the form is stored with a new id starting with 2 and status A, and
        // all 8 rows of the file import into it.
        assertTrue(output.stream().anyMatch(line -> line.matches("homs_orgbatchchgbill 2\\d+ .*\"billstatus\":\"A\".*")));
        assertTrue(output.contains("imported 8 of 8 rows"));
        assertEquals("add_name = [华南分公司, 广州部, 深圳部]", output.get(output.size() - 1));
    }
}
