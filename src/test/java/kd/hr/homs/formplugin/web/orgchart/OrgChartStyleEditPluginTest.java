/*
 * Drives the chart style form through HostScript scripts and checks its printed lines. The form
 * needs a card dimension before an owner org can be picked, and its org picker leaves out the orgs
 * already chosen. A dimension change clears the form only after confirmation, and a save needs a
 * card style. The tests also check how org numbers are stored and how saving or deleting a chart
 * style locks and unlocks the card style it uses. newStyle opens a new style with dimension 1010
 * and answers Yes to the next confirmation.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class OrgChartStyleEditPluginTest {

    private static final String DATA = "data examples/orgchart/data.json";
    private static final String NEW = "open homs_chartstyle status=ADDNEW";
    private static final String RND = "data examples/orgchart/perm-rnd.json";

    private static List<String> newStyle(String... lines) {
        List<String> script = new ArrayList<>(Arrays.asList(DATA, NEW, "set carddimensionid 1010", "answer Yes"));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    @Test
    public void theOwnerNeedsADimensionAndTheOrgPickerLeavesOutChosenOrgs() {
        // Without a dimension, the owner picker gives a tip instead of a list.
        assertEquals("tip: 请先选择卡片维度。", HostScript.run(DATA, NEW, "f7 orgteam").get(2));
        // With 100002 as owner, the picker for org row 0 lists six orgs, and XHJT02 研发中心 is the
        // one left out.
        List<String> output = newStyle("set orgteam 100002", "f7 adminorg 0");
        assertTrue(output.contains("list haos_adminorgteam (6): XHJT 星河集团; XHJT01 总裁办; XHJT0201 平台研发部; "
                + "XHJT0202 产品研发部; XHJT03 市场部; XHJT09 共享服务中心"));
    }

    @Test
    public void changingTheDimensionClearsOnlyOnConfirmation() {
        // Setting the dimension pushes data flagged carddimensionid, whose first entry carries the
        // default colour #276FF5.
        JSONObject pushed = ControlData.last(newStyle(), "customcontrolap");
        assertEquals("carddimensionid", pushed.getString("flag"));
        assertEquals("#276FF5", pushed.getJSONArray("data").getJSONObject(0).getJSONObject("defaultColor")
                .getString("topbordercolor"));
        // Cancel keeps owner 100002 and dimension 1010; the second change, answered Yes, clears
        // the owner to null.
        List<String> output = newStyle("set orgteam 100002", "set carddimensionid 1020", "answer Cancel",
                "show orgteam carddimensionid", "set carddimensionid 1020", "answer Yes", "show orgteam");
        assertTrue(output.contains("orgteam = 100002 研发中心"));
        assertTrue(output.contains("carddimensionid = 1010 行政组织"));
        assertTrue(output.contains("orgteam = null"));
    }

    @Test
    public void aStyleIsSavedOnlyWithACardStyle() {
        // The first save has no card style and is refused; cardstyleselect lists the three card
        // styles of dimension 1010, and picking 2101 pushes its name to the designer.
        List<String> output = newStyle("set orgteam 100002", "do save",
                "event customcontrolap cardstyleselect {\"carddimensionId\":\"1010\"}", "pick 2101", "do orgteamadd",
                "pick 100003", "do save", "store homs_chartstyle");
        assertTrue(output.contains("error: 请添加卡片样式。"));
        assertTrue(output.contains("list homs_cardstyle (3): CS001 组织卡片一 行政组织 1; CS002 组织卡片二 行政组织 1; "
                + "CS101 研发中心卡片 行政组织 1"));
        assertEquals("研发中心卡片", ControlData.last(output, "customcontrolap").getJSONObject("data").getString("name"));
        String saved = output.get(output.size() - 1);
        // The saved record keeps card style 2101 with dimension 1010, enable "1", and both org
        // rows with numbers 02 and 0201.
        assertTrue(saved, saved.contains("\"chartstyleentry\":[{\"id\":0,\"cardstyle\":2101,\"carddimension\":1010}]"));
        assertTrue(saved, saved.contains("\"enable\":\"1\""));
        assertTrue(saved, saved.contains("\"chastyorgentry\":[{\"id\":0,\"adminorg\":100002,\"adminorgnumber\":\"02\"},"
                + "{\"id\":0,\"adminorg\":100003,\"adminorgnumber\":\"0201\"}]"));
    }

    @Test
    public void orgsWithShortNumbersAreOpenedAndPickedWithoutANumber() {
        // With short-number.json, the existing row and 100004 are stored with no number, while
        // 100003 keeps 0201.
        List<String> output = HostScript.run(DATA, "data src/test/resources/data/orgchart/short-number.json",
                "open homs_chartstyle pk=2001 status=EDIT", "do orgteamadd", "pick 100004,100003", "show adminorgnumber");
        assertEquals("adminorgnumber = [null, null, 0201]", output.get(output.size() - 1));
    }

    @Test
    public void aCardStyleUsedByAChartStyleSavedThroughTheBillIsNoLongerModified() {
        // Saving a chart style that uses 2101 makes its card style form refuse modify.
        List<String> output = newStyle("set orgteam 100002", "event customcontrolap cardstyleselect "
                + "{\"carddimensionId\":\"1010\"}", "pick 2101", "do save", "open homs_cardstyle pk=2101 status=EDIT",
                "do modify");
        assertEquals("error: 该卡片样式已被结构图样式引用，不能修改卡片样式。", output.get(output.size() - 1));
    }

    @Test
    public void aCardStyleIsModifiedAgainOnceTheChartStyleUsingItIsDeleted() {
        // Deleting the chart style first lets modify through, and its last output line carries the
        // unlock operation.
        List<String> output = newStyle("set orgteam 100002", "event customcontrolap cardstyleselect "
                + "{\"carddimensionId\":\"1010\"}", "pick 2101", "do save", "do delete",
                "open homs_cardstyle pk=2101 status=EDIT", "do modify");
        String modified = output.get(output.size() - 1);
        assertTrue(modified, modified.contains("\"operate\":\"unlock\""));
    }

    @Test
    public void disablingSwitchesTheToolbarAndNeedsTheOwnersPermission() {
        // disable saves style 2001 and leaves only enable offered; under perm-rnd.json modify is
        // refused because the owner org is not permitted.
        List<String> output = HostScript.run(DATA, "open homs_chartstyle pk=2001 status=EDIT", "do disable",
                "show bar_enable bar_disable bar_modify");
        assertEquals(Arrays.asList("saved homs_chartstyle 2001", "bar_enable: visible=true", "bar_disable: visible=false",
                "bar_modify: visible=false"), output.subList(output.size() - 4, output.size()));
        assertTrue(HostScript.run(DATA, RND, "open homs_chartstyle pk=2001 status=EDIT", "do modify")
                .contains("error: POS001：无数据的所属组织权限，请联系管理员。"));
    }
}
