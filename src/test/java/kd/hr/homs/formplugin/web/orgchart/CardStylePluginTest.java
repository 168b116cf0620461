/*
 * Drives the card style form through HostScript scripts over the example org chart data and checks
 * the lines they print. The tests cover the tip shown before a dimension is chosen, the data
 * pushed to the customcontrolap designer, the confirmation on a dimension change, the save button
 * while the designer edits, the saved record and the refusals to modify or disable. newStyle opens
 * a new style with dimension 1010 and org 100002 already set, so each test appends only the steps
 * that differ.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class CardStylePluginTest {

    /**
     * Every script starts with this line; tests that narrow permissions or data add a second data
     * line after it.
     */
    private static final String DATA = "data examples/orgchart/data.json";
    /**
     * A designer save event with one content row for field 1010 and only topbordercolor among the
     * colours; the saved record is expected to fill bordercolor with #D9D9D9 and store
     * contentadaptation 1 as true.
     */
    private static final String CONTENT = "event customcontrolap save {\"color\":{\"topbordercolor\":\"#FF0000\"},"
            + "\"content\":[{\"cardcontentid\":1010,\"rows\":1,\"wordsize\":14,\"bold\":true,\"xcoordinate\":0,"
            + "\"ycoordinate\":0,\"wide\":180,\"high\":20,\"contentadaptation\":1}]}";

    private static List<String> newStyle(String... lines) {
        List<String> script = new ArrayList<>(Arrays.asList(DATA, "open homs_cardstyle status=ADDNEW",
                "set carddimension 1010", "set adminorg 100002"));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    @Test
    public void aDimensionBringsTheDesignerItsFieldsTemplatesAndColours() {
        // Without a dimension the adminorg picker gives a tip instead of a list.
        assertEquals("tip: 请先选择卡片维度。", HostScript.run(DATA, "open homs_cardstyle status=ADDNEW", "f7 adminorg").get(2));
        // The newest data line for the designer is what dimension 1010 pushed: ten fields,
        // templates 1001 and 1002, and default colour #276FF5.
        JSONObject pushed = ControlData.last(newStyle(), "customcontrolap");
        assertEquals(10, pushed.getJSONArray("fields").size());
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002")), pushed.getJSONObject("template").keySet());
        assertEquals("#276FF5", pushed.getJSONObject("defaultColor").getString("topbordercolor"));
    }

    @Test
    public void aUserWithoutPermittedOrgsIsOfferedNoOrg() {
        // perm-none.json, loaded after the base data, leaves the org picker with zero entries.
        List<String> output = HostScript.run(DATA, "data examples/orgchart/perm-none.json",
                "open homs_cardstyle status=ADDNEW", "set carddimension 1010", "f7 adminorg");
        assertEquals("list haos_adminorgteam (0): ", output.get(output.size() - 1));
    }

    @Test
    public void aDimensionChangeWithContentAsksAndNoRestoresIt() {
        // Answering No to the clearing confirmation keeps dimension 1010, which the final show
        // line prints.
        List<String> output = newStyle("set carddimension 1020", "answer No", "show carddimension");
        assertTrue(output.contains("confirm[del_cardcontent]: 若更换卡片维度, 已选择的字段将被清空, 请确认是否继续"));
        assertEquals("carddimension = 1010 行政组织", output.get(output.size() - 1));
    }

    @Test
    public void theDesignerLocksTheDimensionWhileEditing() {
        // edit 1 disables bar_save and edit 0 enables it again; the last two lines are the two
        // show results.
        List<String> output = newStyle("event customcontrolap edit 1", "show bar_save", "event customcontrolap edit 0",
                "show bar_save");
        assertEquals(Arrays.asList("bar_save: visible=true enable=false", "bar_save: visible=true enable=true"),
                output.subList(output.size() - 2, output.size()));
    }

    @Test
    public void aStyleIsSavedOnlyWithContentWhichTheDesignerSends() {
        // The first save comes before any content and only gives the empty-content tip; the second
        // follows the designer's save event, and the store line prints the record last.
        List<String> output = newStyle("do save", CONTENT, "do save", "store homs_cardstyle");
        assertTrue(output.contains("tip: 卡片内容不能为空，请修改。"));
        String saved = output.get(output.size() - 1);
        assertTrue(saved, saved.contains("\"bordercolor\":\"#D9D9D9\",\"topbordercolor\":\"#FF0000\""));
        assertTrue(saved, saved.contains("\"displayfield\":[1010]"));
        assertTrue(saved, saved.contains("\"contentadaptation\":true"));
        // The org set by newStyle is stored with number 02, the same number the picker test lists
        // first.
        assertTrue(saved, saved.contains("\"orgentryentity\":[{\"id\":0,\"adminorgid\":100002,\"adminorgnumber\":\"02\"}]"));
    }

    @Test
    public void orgsAddedFromThePickerDropTheNumberPrefix() {
        // 100003 and 100004 are appended after 100002 as 0201 and 0202, without the XHJT prefix
        // the chart style picker list shows.
        List<String> output = newStyle("click tb_neworgentry", "pick 100003,100004", "show adminorgnumber");
        assertEquals("adminorgnumber = [02, 0201, 0202]", output.get(output.size() - 1));
    }

    @Test
    public void aStyleInUseOrPresetIsNotModified() {
        // Three refusals: 1001 is referenced by a chart style, 1010 is preset data, and 2101 is
        // outside the orgs perm-rnd.json permits.
        assertTrue(HostScript.run(DATA, "open homs_cardstyle pk=1001 status=EDIT", "do modify")
                .contains("error: 该卡片样式已被结构图样式引用，不能修改卡片样式。"));
        assertTrue(HostScript.run(DATA, "open homs_cardstyle pk=1010 status=EDIT", "do modify")
                .contains("error: 预置数据不能修改。"));
        assertTrue(HostScript.run(DATA, "data examples/orgchart/perm-rnd.json", "open homs_cardstyle pk=2101 status=EDIT",
                "do disable").contains("error: CS101：无数据的所属组织权限，请联系管理员。"));
    }

    @Test
    public void enableAndDisableSwitchTheToolbar() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle pk=2101 status=EDIT", "do disable",
                "show bar_enable bar_modify", "do enable", "show bar_enable bar_modify");
        assertEquals(Arrays.asList("bar_enable: visible=true", "bar_modify: visible=false"), output.subList(4, 6));
        assertEquals(Arrays.asList("bar_enable: visible=false", "bar_modify: visible=true"),
                output.subList(output.size() - 2, output.size()));
    }
}
