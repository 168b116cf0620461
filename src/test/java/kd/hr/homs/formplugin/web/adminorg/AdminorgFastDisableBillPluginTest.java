/*
 * Drives the quick disable bill through the host script and checks what it stores. The first test
 * opens the bill for one selected org, saves it and reads the stored bill. The second test works
 * from the tree list. It disables one org, then enables a disabled one. It then checks the
 * refreshed list and the stored detail, structure and operate-task rows.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgFastDisableBillPluginTest {

    @Test
    public void theOnlyReasonOfTheDefaultSceneIsSavedWithTheBill() {
        // Reuses the tree-list test's data so the ids match the orgs that test selects. The store
        // command comes last, so the final output line is taken as the stored bill.
        List<String> output = HostScript.run(AdminOrgFastPermTreeListPluginTest.DATA,
                "open homs_orgfastchgdisable selectRowIds=[300011]", "do save", "store homs_orgfastchgdisable");
        String bill = output.get(output.size() - 1);
        // Matching the end of the line means the scene and reason must be the last two fields of
        // the stored JSON. The reason is filled in without the script ever setting one.
        assertTrue(bill, bill.endsWith("\"billchangescene\":1004,\"billchangereason\":2005}"));
    }

    @Test
    public void disablingAndEnablingTakeEffectOnSave() {
        // isshowdisabled is set after the first bill closes so that the already disabled org
        // 100004 is listed and can be selected for enabling.
        List<String> output = HostScript.run(AdminOrgFastPermTreeListPluginTest.DATA, "open homs_fastorgtreelist",
                "node 100001", "select 100011", "do stopuse", "do save", "close", "set isshowdisabled true", "select 100004",
                "do enableuse", "do save", "close", "store homs_orgfastchgdisable", "store haos_adminorgdetail",
                "store haos_adminorgstruct", "store homs_orgoperatetask");
        String text = String.join("\n", output);
        // The list, refreshed after the enable bill, shows the disabled and the enabled org.
        assertTrue(text, text.contains("ORG0001 行政部 环球科技有限公司 部门 0; ") && text.contains("D003 旧产品部 环球科技有限公司 部门 1; "));
        // Each record is a line prefix followed by fragments that one printed line with that
        // prefix must all contain. The trailing space in the id prefixes stops an id also matching
        // a longer id that starts with it.
        for (List<String> record : Arrays.asList(
                Arrays.asList("homs_orgfastchgdisable 2", "\"changetype\":1040,\"adminorg\":300011"),
                Arrays.asList("haos_adminorgdetail 100011 ", "\"enable\":\"0\"", "\"disabledate\":"),
                Arrays.asList("haos_adminorgdetail 300011 ", "\"datastatus\":\"2\""),
                Arrays.asList("haos_adminorgdetail 100004 ", "\"enable\":\"1\""),
                Arrays.asList("haos_adminorgstruct 400011 ", "\"enable\":\"0\""),
                Arrays.asList("haos_adminorgstruct 400004 ", "\"enable\":\"1\""),
                Arrays.asList("homs_orgoperatetask ", "\"adminorgid\":100011,\"changeopid\":1040", "\"savestatus\":\"2\""),
                Arrays.asList("homs_orgoperatetask ", "\"adminorgid\":100004,\"changeopid\":1050", "\"savestatus\":\"2\""))) {
            // The failure message carries the record and the whole output, so a failing run shows
            // what was actually printed.
            assertTrue(record + "\n" + text, output.stream().anyMatch(line -> line.startsWith(record.get(0))
                    && record.subList(1, record.size()).stream().allMatch(line::contains)));
        }
    }
}
