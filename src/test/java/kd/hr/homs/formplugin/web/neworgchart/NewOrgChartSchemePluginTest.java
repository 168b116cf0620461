/*
 * Drives the org chart form through HostScript scripts to check its filter schemes: saving one for
 * the chosen root node, renaming, updating, marking it default and deleting it, and refusing bad
 * names. Each test starts from the shared DATA and OPEN lines and then reads its results from the
 * printed output. Those results are either rows listed by store commands or the control's JSON
 * replies, which Replies picks out.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import static kd.hr.homs.formplugin.web.neworgchart.NewChartOrgChartPluginTest.DATA;
import static kd.hr.homs.formplugin.web.neworgchart.NewChartOrgChartPluginTest.OPEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class NewOrgChartSchemePluginTest {

    @Test
    public void aSchemeIsSavedWithTheConditionsAndLinkedToTheStructure() {
        List<String> output = HostScript.run(DATA, OPEN, "node 1005", "event customcontrolap saveScheme 华南方案",
                "store bos_filterscheme", "store homs_strprotofilter");
        // The stored scheme is read third from the end, before the lines the last store prints.
        // Its conditions hold the root node id nested two JSON levels deep, so the quotes around
        // it appear doubly escaped. The link row ties the scheme to structure 1010.
        String scheme = output.get(output.size() - 3);
        assertTrue(scheme, scheme.contains("\"schemename\":\"华南方案\"")
                && scheme.contains("currentOrgChartRootNodeId\\\\\\\":\\\\\\\"1005"));
        assertTrue(output.get(output.size() - 1).contains("\"structproject\":1010"));
    }

    @Test
    public void renamingOrUpdatingALinkedSchemeIsAnswered() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap reNameScheme {\"schemeId\":\"4001\","
                + "\"newName\":\"华东方案\"}", "event customcontrolap updateScheme {\"schemeId\":\"4001\"}");
        List<JSONObject> replies = Replies.all("customcontrolap", output);
        assertEquals("reNameScheme 4001", replies.get(replies.size() - 2).getString("eventName") + " "
                + replies.get(replies.size() - 2).getString("data"));
        assertEquals("updateScheme 4001", replies.get(replies.size() - 1).getString("eventName") + " "
                + replies.get(replies.size() - 1).getString("data"));
    }

    @Test
    public void schemeNamesAreChecked() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap saveScheme",
                "event customcontrolap saveScheme 华东公司与部门", "event customcontrolap saveScheme 常用条件过滤");
        // Replies.lines leaves out the control replies, so indexes 5 to 7 are the errors of the
        // three saves in order: no name, a name already used and the reserved name.
        assertEquals("error: “方案名称”不能为空，请检查。", Replies.lines(output).get(5));
        assertEquals("error: 方案名称重复，请检查。", Replies.lines(output).get(6));
        assertEquals("error: 方案名称不能为“常用条件过滤”，请修改。", Replies.lines(output).get(7));
        assertEquals(500, Replies.last("customcontrolap", output).getIntValue("code"));
    }

    @Test
    public void aSchemeIsMadeDefaultAndDeletedWithItsLink() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap defaultScheme {\"schemeId\":\"4001\","
                + "\"isDefault\":1}", "store bos_filterscheme", "event customcontrolap deleteScheme 4001",
                "store bos_filterscheme", "store homs_strprotofilter", "event customcontrolap deleteScheme 4001");
        assertTrue(output.stream().anyMatch(line -> line.startsWith("bos_filterscheme 4001 ")
                && line.contains("\"isdefault\":\"1\"")));
        // Only the store before the delete prints a bos_filterscheme line. After the delete,
        // neither the scheme nor its homs_strprotofilter link is listed, and deleting 4001 a
        // second time is refused for lack of permission.
        assertEquals(1, output.stream().filter(line -> line.startsWith("bos_filterscheme ")).count());
        assertEquals("error: 无方案权限，不允许操作。", output.get(output.size() - 1));
        assertEquals(0, output.stream().filter(line -> line.startsWith("homs_strprotofilter ")).count());
    }
}
