/*
 * Tests the card style form plugin: the designer control's add, init, copy and edit replies, and
 * the applicable-org entries seeded from the owning org. It also covers the save that waits for
 * the designer and the chart style rows that saves, copies and enabling write. Tests script the
 * host and read customcontrolap replies and rendered lines by position.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;
import kd.hr.homs.formplugin.web.neworgchart.Replies;

public class NewCardStylePluginTest {

    /**
     * Package-visible, so the other card style tests load the same base data first.
     */
    static final String DATA = "data examples/neworgchart/data.json";
    /**
     * Opens a blank card style in ADDNEW status, in which the designer's first reply is
     * addCardStyle init.
     */
    private static final String NEW = "open homs_cardstyle_new status=ADDNEW";
    /**
     * Stands in for the designer's done step: library style 2001, an empty rule, fields 1010 and
     * 1070 selected and 1010 as the only default. A save before this event ends in a tip instead.
     */
    private static final String SUBMIT = "event customcontrolap submitCardStyle {\"cardstylestdlibid\":\"2001\","
            + "\"cardStyleRule\":\"{}\",\"selectedAllFields\":[\"1010\",\"1070\"],\"selectedDefaultFields\":[\"1010\"]}";

    private static JSONObject designer(List<String> output) {
        return Replies.all("customcontrolap", output).get(0);
    }

    @Test
    public void aNewStyleSendsTheDesignerItsPresetsAndFields() {
        JSONObject reply = designer(HostScript.run(DATA, NEW));
        assertEquals("addCardStyle init", reply.getString("eventName") + " " + reply.getString("eventStatus"));
        JSONObject data = reply.getJSONObject("data");
        // The six default fields and eleven fields in all come from the preset data, since nothing
        // has been submitted yet.
        assertEquals("[\"1010\",\"1040\",\"1050\",\"1060\",\"1070\",\"1210\"]", data.getString("selectedDefaultFields"));
        assertEquals(11, data.getJSONArray("selectedAllFields").size());
        assertEquals(Arrays.asList(1, 6, 5), Arrays.asList(data.getJSONArray("presetFieldsGroup").getJSONObject(0)
                .getJSONArray("list").size(), data.getJSONArray("presetFieldsGroup").getJSONObject(1).getJSONArray("list")
                .size(), data.getJSONArray("presetFieldsGroup").getJSONObject(2).getJSONArray("list").size()));
        assertEquals("样式一", data.getJSONArray("presetCardStyleRuleList").getJSONObject(0).getString("name"));
        assertEquals("人力资源部", data.getJSONObject("exampleTreeData").getJSONObject("showFields").getString("name"));
        assertEquals("人力资源部", data.getJSONArray("cardSelectedFields").getJSONObject(0).getString("sampleData"));
    }

    @Test
    public void aPresetFieldWithoutSampleDataIsLeftOutOfTheExample() {
        // no-sample.json leaves a preset field without sample data; the example node keeps its
        // name but has no remark key.
        JSONObject example = designer(HostScript.run(DATA, "data examples/newcardstyle/no-sample.json", NEW))
                .getJSONObject("data").getJSONObject("exampleTreeData");
        assertEquals("人力资源部 false", example.getJSONObject("showFields").getString("name") + " "
                + example.getJSONObject("showFields").containsKey("remark"));
    }

    @Test
    public void anExistingStyleOpensReadOnlyWithItsSelectionsAndACopyStaysEditable() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle_new pk=1013", "show bar_save bar_disable bar_enable");
        JSONObject data = designer(output).getJSONObject("data");
        // Style 1013 opens with initCardStyle, carrying its stored rule and its single selected
        // field 1010.
        assertEquals("initCardStyle {\"id\":\"10002\",\"name\":\"样式二\"} [\"1010\"]", designer(output)
                .getString("eventName") + " " + data.getString("cardStyleRule") + " " + data.getString("selectedAllFields"));
        assertEquals(Arrays.asList("bar_save: visible=false", "bar_disable: visible=true", "bar_enable: visible=false"),
                Replies.lines(output).subList(1, 4));
        // A copy opens through NEW with iscopy=true and answers copyCardStyle.
        assertEquals("copyCardStyle", Replies.last("customcontrolap", HostScript.run(DATA, NEW + " iscopy=true"))
                .getString("eventName"));
    }

    @Test
    public void theOwningOrgSeedsTheApplicableOrgsOnceAndPickersSkipTheChosenOnes() {
        // adminorg is set twice, first 1002 and then 1005, and only the first seeds the org
        // entries.
        List<String> output = HostScript.run(DATA, NEW, "set adminorg 1002", "set adminorg 1005", "f7 adminorgid",
                "close", "click tb_neworgentry", "pick 1003,1004", SUBMIT, "set number CSN020", "set name 新卡片",
                "do save", "store homs_cardstyle_new");
        // The adminorgid picker excludes the orgs already in the entries, and at that point only
        // 1002 is there.
        assertTrue(Replies.lines(output).get(1).endsWith("id not in [1002]]"));
        String saved = output.get(output.size() - 1);
        assertTrue(saved, saved.contains("\"orgentryentity\":[{\"id\":0,\"adminorgid\":1002,\"adminorgnumber\":\"01\"},"
                + "{\"id\":0,\"adminorgid\":1003,\"adminorgnumber\":\"YHJT0101\"},{\"id\":0,\"adminorgid\":1004,"
                + "\"adminorgnumber\":\"YHJT0102\"}]"));
        // Each selected field becomes a row with isdefault 0, and each default field another row
        // with isdefault 1. SUBMIT's 1010 and 1070 plus default 1010 thus give three rows, with
        // 1010 appearing twice.
        assertTrue(saved, saved.contains("\"cardentryentity\":[{\"id\":0,\"cardcontentid\":1010,\"isdefault\":\"0\"},"
                + "{\"id\":0,\"cardcontentid\":1070,\"isdefault\":\"0\"},{\"id\":0,\"cardcontentid\":1010,\"isdefault\":\"1\"}]"));
    }

    @Test
    public void saveWaitsForTheDesignerAndCreatesTheChartStyle() {
        // After editStatus, the first save stops at the tip asking to finish the card style first;
        // only the save after SUBMIT goes through.
        List<String> output = HostScript.run(DATA, NEW, "event customcontrolap editStatus", "do save", SUBMIT,
                "set number CSN020", "set name 新卡片", "do save", "store homs_chartstyle");
        assertEquals("tip: 请先点击“卡片样式”的“完成”，再保存。", Replies.lines(output).get(1));
        String chartStyle = output.get(output.size() - 1);
        // The new chart style takes the card style's name, and its carddimensionid is 1010, a
        // field SUBMIT selected.
        assertTrue(chartStyle, chartStyle.contains("\"name\":\"新卡片\"") && chartStyle.contains("\"carddimensionid\":1010"));
    }

    @Test
    public void aSavedCopyOfAPresetStyleIsNoPresetAndGetsItsChartStyle() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle_new", "select 1011", "click copy", SUBMIT,
                "set number CSN020", "set name 新卡片", "do save", "store homs_chartstyle");
        String chartStyle = output.get(output.size() - 1);
        // A saved copy of preset style 1011 writes its chart style with issyspreset false.
        assertTrue(chartStyle, chartStyle.contains("\"name\":\"新卡片\"") && chartStyle.contains("\"issyspreset\":false"));
    }

    @Test
    public void aChartStyleOfTheSameNameIsNotOverwritten() {
        // The name 标准结构图 is the one the test treats as an existing chart style's, and after the
        // save two chart style rows are stored.
        List<String> output = HostScript.run(DATA, NEW, SUBMIT, "set number CSN021", "set name 标准结构图", "do save",
                "store homs_chartstyle");
        assertEquals(2, output.stream().filter(line -> line.startsWith("homs_chartstyle ")).count());
    }

    @Test
    public void enableAndDisableSwitchTheToolbarAndEnablingSyncsTheChartStyle() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle_new pk=1013", "do disable",
                "show bar_enable bar_disable", "do enable", "show bar_enable bar_disable", "store homs_chartstyle");
        assertEquals(Arrays.asList("bar_enable: visible=true", "bar_disable: visible=false"),
                Replies.lines(output).subList(2, 4));
        assertEquals(Arrays.asList("bar_enable: visible=false", "bar_disable: visible=true"),
                Replies.lines(output).subList(5, 7));
        assertTrue(output.get(output.size() - 1).contains("\"cardstyle\":1013"));
    }

    @Test
    public void modifyNeedsThePermissionOfTheOwningOrg() {
        // perm.json withholds the owning-org permission, so modify ends in an error naming CSN013;
        // the same steps without it send editCardStyle update.
        List<String> output = HostScript.run(DATA, "data examples/newcardstyle/perm.json",
                "open homs_cardstyle_new pk=1013", "do modify");
        assertEquals("error: CSN013：无数据的所属组织权限，请联系管理员。", output.get(output.size() - 1));
        JSONObject edit = Replies.last("customcontrolap", HostScript.run(DATA, "open homs_cardstyle_new pk=1013",
                "do modify"));
        assertEquals("editCardStyle update", edit.getString("eventName") + " " + edit.getString("eventStatus"));
    }
}
