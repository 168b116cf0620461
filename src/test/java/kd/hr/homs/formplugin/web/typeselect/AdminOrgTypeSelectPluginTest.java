/*
 * Checks the haos_selectorgtype dialog by playing host script lines (data files, opening with
 * parameters, setting fields, clicking, answering confirms) and comparing the printed output
 * lines. Some tests check which radio types are offered, which depends on the parent org type with
 * its enable and auth flags, on the org filter and master org, and on the loaded permission data.
 * The others check what OK does: an error when no type is chosen, a confirm for a type above the
 * parent, a tip for another standard's type, and a guide panel that stays hidden once ticked.
 */
package kd.hr.homs.formplugin.web.typeselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminOrgTypeSelectPluginTest {

    /**
     * Script lines that load data files; TYPES adds the extra types, so radios 17 to 19 appear
     * only in tests that play it after DATA.
     */
    private static final String DATA = "data examples/data.json";
    private static final String TYPES = "data src/test/resources/data/orgtypes.json";

    /**
     * Keeps each "controls ..." line, one per opened dialog, and strips it up to and including the
     * first ": ". For example, "controls flexpanelap: radio 11 集团" becomes "radio 11 集团".
     */
    private static List<String> controls(String... lines) {
        return HostScript.run(lines).stream().filter(line -> line.startsWith("controls"))
                .map(line -> line.substring(line.indexOf(": ") + 2)).collect(Collectors.toList());
    }

    @Test
    public void typeBelowTheParentIsReturnedAndTheDialogCloses() {
        assertEquals(Arrays.asList(
                "opened haos_selectorgtype {\"parent\":\"100001\"}",
                "controls flexpanelap: radio 11 集团, radio 12 公司, radio 13 区域, radio 14 部门",
                "closed haos_selectorgtype",
                "returned: 14"),
                HostScript.run(DATA, "open haos_selectorgtype parent=100001", "set radiogroupfield 14", "click btnok"));
    }

    @Test
    public void parentTypeNarrowsTheTypesOnlyWhenEnabledAndAuthorised() {
        String all = "radio 11 集团, radio 12 公司, radio 13 区域, radio 14 部门";
        // Parent type 1020 drops type 11, and 1040 drops 11 and 12. Parent 1010 keeps all four, as
        // does auth=false, even with parent 1040. Each "close" ends a dialog so the next open
        // prints its own controls line.
        assertEquals(Arrays.asList("radio 12 公司, radio 13 区域, radio 14 部门", "radio 13 区域, radio 14 部门", all, all),
                controls(DATA,
                        "open haos_selectorgtype parentOrgType=1020 enable=1 auth=true", "close",
                        "open haos_selectorgtype parentOrgType=1040 enable=1 auth=true", "close",
                        "open haos_selectorgtype parentOrgType=1010 enable=1 auth=true", "close",
                        "open haos_selectorgtype parentOrgType=1040 enable=1 auth=false"));
    }

    @Test
    public void orgFilterOffersTheMasterOrgsTypesElseThePermittedOrgs() {
        String shared = "radio 11 集团, radio 12 公司, radio 13 区域, radio 14 部门, ";
        // With master_org=100001 only 17 and 18 follow the shared types. Without a master org 17,
        // 19 and 18 are offered, in that order. After perm-finance.json is loaded, only 19 and 18
        // are.
        assertEquals(Arrays.asList(
                shared + "radio 17 华东类型, radio 18 其他标准类型",
                shared + "radio 17 华东类型, radio 19 财务类型, radio 18 其他标准类型",
                shared + "radio 19 财务类型, radio 18 其他标准类型"),
                controls(DATA, TYPES,
                        "open haos_selectorgtype orgFilter=true master_org=100001", "close",
                        "open haos_selectorgtype orgFilter=true", "close",
                        "data src/test/resources/data/perm-finance.json",
                        "open haos_selectorgtype orgFilter=true"));
    }

    @Test
    public void okWithoutATypeShowsAnError() {
        // Index 0 is the "opened" line and 1 the "controls" line, so index 2 is the first line the
        // click prints.
        assertEquals("error: 请选择行政组织类型。",
                HostScript.run(DATA, "open haos_selectorgtype parent=100001", "click btnok").get(2));
    }

    @Test
    public void typeAboveTheParentIsReturnedOnlyAfterYes() {
        // Answering No leaves the dialog open, so the second OK asks again; only Yes closes it and
        // returns 12.
        List<String> output = HostScript.run(DATA, "open haos_selectorgtype parent=100002",
                "set radiogroupfield 12", "click btnok", "answer No", "click btnok", "answer Yes");
        assertEquals(Arrays.asList(
                "confirm[callBackId]: 所选组织类型高于左侧行政组织树所定位组织，是否继续？",
                "confirm[callBackId]: 所选组织类型高于左侧行政组织树所定位组织，是否继续？",
                "closed haos_selectorgtype",
                "returned: 12"), output.subList(2, output.size()));
    }

    @Test
    public void parentTypeDecidesWhichTypesNeedAConfirm() {
        // parent, chosen type -> asks to confirm
        String[][] cases = {
            {"100000", "11", "false"}, // group parent takes any type
            {"100001", "11", "true"}, // a company takes no group
            {"100001", "12", "false"},
            {"100002", "12", "true"}, // a department takes no company
            {"100002", "11", "true"},
            {"100002", "13", "false"},
            {"999999", "11", "false"}, // a parent without a type takes any type
        };
        // Each case plays a fresh script, and the case itself is the assertion message, so a
        // failure names its row.
        for (String[] c : cases) {
            List<String> output = HostScript.run(DATA, "open haos_selectorgtype parent=" + c[0],
                    "set radiogroupfield " + c[1], "click btnok");
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[2]), output.get(2).startsWith("confirm"));
        }
    }

    @Test
    public void typeOfAnotherStandardShowsATipAndStaysOpen() {
        List<String> output = HostScript.run(DATA, TYPES, "open haos_selectorgtype parent=100002",
                "set radiogroupfield 18", "click btnok");
        // Type 18 exists only in TYPES; the tip is the last line, and no "closed" line comes after
        // it.
        assertEquals("tip: 请选择一个行政组织类型。", output.get(output.size() - 1));
    }

    @Test
    public void tickedGuideStaysHiddenForTheUserEvenWhenNoTypeWasChosen() {
        // Each "show" prints both panels' visibility. Ticking the checkbox and clicking OK with no
        // type still gives the error. After the dialog is closed and reopened, flexpanelap2 stays
        // hidden.
        List<String> output = HostScript.run(DATA, "open haos_selectorgtype", "show flexpanelap2 flexpanelap21",
                "click labelclose", "show flexpanelap2 flexpanelap21",
                "set checkboxfield true", "click btnok", "close",
                "open haos_selectorgtype", "show flexpanelap2 flexpanelap21");
        assertEquals(Arrays.asList(
                "flexpanelap2: visible=true", "flexpanelap21: visible=false",
                "flexpanelap2: visible=false", "flexpanelap21: visible=true",
                "error: 请选择行政组织类型。"), output.subList(2, 7));
        assertEquals(Arrays.asList("flexpanelap2: visible=false", "flexpanelap21: visible=true"),
                output.subList(output.size() - 2, output.size()));
        assertTrue(output.contains("closed haos_selectorgtype"));
    }
}
