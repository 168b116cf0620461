/*
 * Revises single fields of orgs from the tree list and checks how the change is stored. Each test
 * revises, saves, and then reads stored rows or shown fields. The checks cover the old row kept
 * with a changed datastatus beside a new row, and the revision log text. They also cover other
 * versions keeping their values, and a new parent rewriting the structure long number only of the
 * version in effect.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgReviseInfoPluginTest {

    private static final String DATA = "data examples/adminorg/history.json";
    /**
     * Extra structure data loaded after the history data, used by the tests that revise department
     * 100005 under 100001.
     */
    private static final String STRUCT = "data src/test/resources/data/adminorg/revise-struct.json";

    @Test
    public void aRevisedTypeFieldIsStoredAsANewRecordAndLogged() {
        // The second do revise acts on the page the first one opened, as in the revise host tests,
        // and only then are fields editable.
        List<String> output = HostScript.run(DATA, "open homs_fastorgtreelist", "select 100001", "do revise",
                "do revise", "set companytype 1202", "do save", "show companytype", "store haos_adminorgcompany",
                "do reviserecord");
        String text = String.join("\n", output);
        assertTrue(text, output.contains("companytype = 1202 股份有限公司"));
        // The row the revision started from stays stored, with datastatus -2.
        assertTrue(text, output.stream().anyMatch(line -> line.startsWith("haos_adminorgcompany 3100000011 ")
                && line.contains("\"datastatus\":\"-2\"")));
        // The revised value goes into a row with a new id that is not the current version.
        assertTrue(text, output.stream().anyMatch(line -> line.startsWith("haos_adminorgcompany 2")
                && line.contains("\"companytype\":1202") && line.contains("\"iscurrentversion\":\"0\"")));
        assertTrue(text, output.stream().anyMatch(line -> line.startsWith("list homs_reviseorglog (2): ")
                && line.contains("“公司类型”由“有限责任公司”修订为“股份有限公司”")));
    }

    @Test
    public void aRevisedTypeFieldLeavesTheOrgsOtherVersionsAsTheyWere() {
        List<String> output = HostScript.run(DATA, STRUCT, "open homs_fastorgtreelist", "node 100001", "select 100005",
                "do revise", "do revise", "set departmenttype 1302", "do save", "show departmenttype",
                "event customcontrolap select {\"eventArgs\":{\"orgId\":\"3000000050\"}}", "show departmenttype");
        // The version control select event loads version 3000000050, so the second show reads that
        // version's own type, 1301, untouched by the revise.
        assertEquals(Arrays.asList("departmenttype = 1302 业务部门", "departmenttype = 1301 管理部门"), output.stream()
                .filter(line -> line.startsWith("departmenttype = ")).collect(Collectors.toList()));
    }

    @Test
    public void revisingTheParentOfTheVersionInEffectMovesItsStructureRowNotTheHistoryRows() {
        List<String> output = HostScript.run(DATA, STRUCT, "open homs_fastorgtreelist", "node 100001", "select 100005",
                "do revise", "do revise", "set parentorg 3000000000", "do save", "store haos_adminorgstruct",
                "store haos_adminorgdetail");
        // Expected long numbers: the structure row 4000000005 of the version in effect drops C001
        // once the parent is the group (G001!D005). The structure row 4000000004 and the detail
        // row 3000000050 keep G001!C001!D005.
        for (String[] row : new String[][] {{"haos_adminorgstruct 4000000005 ", "G001!D005"},
                {"haos_adminorgstruct 4000000004 ", "G001!C001!D005"}, {"haos_adminorgdetail 3000000050 ", "G001!C001!D005"}}) {
            assertTrue(String.join("\n", output), output.stream().anyMatch(line -> line.startsWith(row[0])
                    && line.contains("\"structlongnumber\":\"" + row[1] + "\"")));
        }
    }
}
