/*
 * Drives the org chart page through HostScript scripts and reads what it sends to its two custom
 * controls: customcontrolap, the chart, and customcontrolap1, the query panel. Most tests run the
 * base data and an open of structure project 1010, then post events shaped like the chart front
 * end's JSON. The tests check the tree and focus lines, the root and children of the charted node,
 * and the tips and errors. Other data files loaded before the open restrict permissions; those
 * loaded after it change data the next event reads. Together the tests cover opening, queries,
 * node clicks, search, top-node moves, cooperation charts, schemes, details, card edits, personal
 * styles and pickers.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class OrgChartPluginTest {

    private static final String DATA = "data examples/orgchart/data.json";
    private static final String RND = "data examples/orgchart/perm-rnd.json";
    private static final String OPEN = "open homs_orgchart showStructProjectType=1010";
    /**
     * First tree level with full permissions: root 100000 with three children, plus virtual100000,
     * the node for orgs without a parent.
     */
    private static final String TREE = "tree: 100000 星河集团 [100001 总裁办, 100002 研发中心, 100005 市场部, virtual100000 无上级组织]";
    /**
     * Panel query template; the two %s take the chart style id and one cooperation relation type,
     * as in format(QUERY, "1001", "1020").
     */
    private static final String QUERY = "event customcontrolap1 searchChartData {\"dateField\":\"2024-06-01\",\"orgs\":"
            + "[\"100000\"],\"adminOrgTypes\":[\"1010\",\"1040\"],\"chartStyleId\":\"%s\",\"coopRelTypes\":[\"%s\"],\"showLevel\":3}";

    /**
     * Tests that must load data before the open, such as RND, call HostScript.run directly
     * instead.
     */
    private static List<String> run(String... lines) {
        List<String> script = new ArrayList<>(Arrays.asList(DATA, OPEN));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    /** The data part of the last reply to the chart control. */
    private static JSONObject chart(List<String> output) {
        // Replies that carry a flag wrap the chart under data, so this removes that one level;
        // replies without a flag are returned whole. Callers still read the node under a further
        // data key.
        JSONObject reply = ControlData.last(output, "customcontrolap");
        return reply.containsKey("flag") ? reply.getJSONObject("data") : reply;
    }

    private static JSONObject panel(List<String> output) {
        return ControlData.last(output, "customcontrolap1").getJSONObject("data");
    }

    @Test
    public void openingBuildsTheTreeAndTheChartOfTheFirstPermittedOrg() {
        List<String> output = run();
        // The two lines after the open are the first tree level and the focus on the first
        // permitted org.
        assertEquals(Arrays.asList(TREE, "tree: focus 100000 星河集团"), output.subList(1, 3));
        JSONObject root = chart(output).getJSONObject("data");
        assertEquals(Arrays.asList("100001", "100002", "100005"), ControlData.childIds(root));
        // The person name reaches the chart masked.
        assertEquals("王**", root.getJSONObject("showFields").getString("personname"));
        JSONObject term = panel(output).getJSONObject("termRemain");
        // Without a licence the term panel reports zero remaining days.
        assertFalse(term.getBooleanValue("hasLicense"));
        assertEquals(0, term.getIntValue("remainDays"));
    }

    @Test
    public void theTreeOfARestrictedUserStartsAtTheCommonAncestorOfItsOrgs() {
        // With perm-rnd.json the tree is rooted at 100002, the common ancestor of the permitted
        // orgs, and focuses its first child 100003.
        List<String> output = HostScript.run(DATA, RND, OPEN);
        assertEquals(Arrays.asList("tree: 100002 研发中心 [100003 平台研发部, 100004 产品研发部]",
                "tree: focus 100003 平台研发部"), output.subList(1, 3));
    }

    @Test
    public void thePanelGetsItsParametersOnBothControls() {
        // One initParamsKey event on the panel gets two replies: the chart gets only the flag,
        // while the panel gets two cooperation types and the structure project's name.
        List<String> output = run("event customcontrolap1 initParamsKey {}");
        JSONObject params = panel(output);
        assertEquals("initParamsKey", ControlData.last(output, "customcontrolap").getString("flag"));
        assertEquals(2, params.getJSONArray("allCooprelTypes").size());
        assertEquals("行政组织架构", params.getJSONObject("showStructProjectType").getString("name"));
    }

    @Test
    public void aQueryNeedsItsConditionsAndAnotherDateRebuildsTheTree() {
        // This query lacks adminOrgTypes and chartStyleId, so it is rejected with an error and the
        // chart receives the queryError flag.
        List<String> output = run("event customcontrolap1 searchChartData {\"dateField\":\"2024-06-01\","
                + "\"orgs\":[\"100000\"],\"coopRelTypes\":[\"1010\"]}");
        assertTrue(output.contains("error: “行政组织类型、结构图样式”不能为空，请检查。"));
        assertEquals("queryError", ControlData.last(output, "customcontrolap").getString("flag"));
        output = run(String.format(QUERY, "1001", "1010"));
        // A complete query on the same date still prints the tree again, fourth from the end of
        // the output.
        assertEquals(TREE, output.get(output.size() - 4));
    }

    @Test
    public void aVanishedChartStyleIsReplacedByTheBestPermittedOne() {
        // style-gone.json, loaded after the open, takes away style 1001, so the query switches
        // style and shows a tip.
        List<String> output = run("data examples/orgchart/style-gone.json", String.format(QUERY, "1001", "1010"));
        assertTrue(output.contains("tip: “结构图样式”选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。"));
    }

    @Test
    public void clickingANodeChartsItUnlessTheUserLacksItsPermission() {
        // Clicking 100002 charts its children 100003 and 100004 with hasOrgPerm 1.
        JSONObject reply = chart(run("node 100002"));
        assertEquals(Arrays.asList("100003", "100004"), ControlData.childIds(reply.getJSONObject("data")));
        assertEquals(1, reply.getIntValue("hasOrgPerm"));
        // Under perm-rnd.json the same click returns no data and an error naming the org; the
        // virtual node returns a no-data message.
        reply = chart(HostScript.run(DATA, RND, OPEN, "node 100002"));
        assertNull(reply.get("data"));
        assertEquals("您没有“研发中心”的数据权限，请点击其他组织。", reply.getString("showErrorInfo"));
        assertEquals("本节点无数据，请点击其它组织。", chart(run("node virtual100000")).getString("showErrorInfo"));
    }

    @Test
    public void searchFindsNodesInTheTreeThenInTheStructure() {
        // A term found in the tree only moves the tree focus; 共享 matches 100009, which the shown
        // tree levels lack, so it is charted directly; no match ends with a tip.
        assertTrue(run("search 平台").contains("tree: focus 100003 平台研发部"));
        assertEquals("100009", chart(run("search 共享")).getJSONObject("data").getString("id"));
        List<String> output = run("search 不存在");
        assertEquals("tip: 已完成搜索，没有找到搜索项。", output.get(output.size() - 1));
    }

    @Test
    public void theTopNodeMovesDownAndUpWithinThePermission() {
        // changeTopNodeQuery makes 100002 the chart root, and nodeUpholeQuery with parent 100000
        // moves it back up; under perm-rnd.json 100002 may not become the top and a tip explains
        // why.
        assertEquals("100002", chart(run("event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100002\"}"))
                .getJSONObject("data").getString("id"));
        assertEquals("100000", chart(run("event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100002\"}",
                "event customcontrolap nodeUpholeQuery {\"parentNodeId\":\"100000\"}")).getJSONObject("data").getString("id"));
        assertTrue(HostScript.run(DATA, RND, OPEN, "event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100002\"}")
                .contains("tip: 您无“研发中心”的权限，不可设置为图形顶点。"));
    }

    @Test
    public void cooperationChartsFollowTheCooperationLineUp() {
        // With relation type 1020, 100002 has only 100005 below it, and going up from 100005
        // reaches 100002 rather than 100000, its parent in TREE.
        List<String> output = run(String.format(QUERY, "1001", "1020"),
                "event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100002\"}");
        assertEquals(Arrays.asList("100005"), ControlData.childIds(chart(output).getJSONObject("data")));
        output = run(String.format(QUERY, "1001", "1020"), "event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100005\"}",
                "event customcontrolap nodeUpholeQuery {\"parentNodeId\":\"100002\"}");
        assertEquals("100002", chart(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void cooperatingOrgsOutsideThePermissionStayWhereTheParameterShowsThemAll() {
        String top = "event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"100002\"}";
        // coop-all.json is loaded before the open; top is sent twice, and both of the last two
        // chart replies, which carry a flag, must still list 100005 as the only child.
        List<String> output = HostScript.run(DATA, "data examples/orgchart/coop-all.json", OPEN,
                String.format(QUERY, "1001", "1020"), top, top);
        List<JSONObject> charts = ControlData.of(output, "customcontrolap");
        for (JSONObject reply : charts.subList(charts.size() - 2, charts.size())) {
            assertEquals(Arrays.asList("100005"), ControlData.childIds(reply.getJSONObject("data").getJSONObject("data")));
        }
    }

    @Test
    public void refreshAndResetRebuildFromTheRoot() {
        // refreshOrgChart is acknowledged on the panel and charts 100000 again after the click on
        // 100002; commonConditionQuery resets in the same way.
        List<String> output = run("node 100002", "event customcontrolap refreshOrgChart {}");
        assertEquals("refreshOrgChart", ControlData.last(output, "customcontrolap1").getString("flag"));
        assertEquals("100000", chart(output).getJSONObject("data").getString("id"));
        output = run("node 100002", "event customcontrolap1 commonConditionQuery {}");
        assertEquals("100000", chart(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void aResetShowsTodaysTreeAfterAQueryOnAnotherDate() {
        // After a query on 2023-06-01, the reset prints TREE, the tree shown on opening, fourth
        // from the end.
        List<String> output = run(String.format(QUERY, "1001", "1010").replace("2024-06-01", "2023-06-01"),
                "event customcontrolap1 commonConditionQuery {}");
        assertEquals(TREE, output.get(output.size() - 4));
    }

    @Test
    public void aPreviewCountsTheLevelsOfThePreviewedDate() {
        // org-ended.json changes the org data; previewing root 100005 on 2023-06-01 reports two
        // levels.
        assertEquals(2, panel(HostScript.run(DATA, "data src/test/resources/data/orgchart/org-ended.json", OPEN,
                "event customcontrolap1 changeQueryCondition {\"dateField\":\"2023-06-01\",\"orgs\":[\"100000\"],"
                + "\"coopRelTypes\":[\"1010\"],\"currentOrgChartRootNodeId\":\"100005\"}")).getIntValue("maxLevel"));
    }

    @Test
    public void aPreviewWithARootGoneAtItsDateShowsNoRoot() {
        // With org-ended.json, root 100006 has no version on 2024-06-01, so showOrgTeam is empty
        // and maxLevel is 0.
        JSONObject panel = panel(HostScript.run(DATA, "data src/test/resources/data/orgchart/org-ended.json", OPEN,
                "event customcontrolap1 changeQueryCondition {\"dateField\":\"2024-06-01\",\"orgs\":[\"100000\"],"
                + "\"coopRelTypes\":[\"1010\"],\"currentOrgChartRootNodeId\":\"100006\"}"));
        assertTrue(panel.getJSONObject("showOrgTeam").isEmpty());
        assertEquals(0, panel.getIntValue("maxLevel"));
    }

    @Test
    public void schemesRunWhenValidAndOfferDeletionWhenNot() {
        // Scheme 9999 does not exist and gives a tip; scheme 5101 charts 100002.
        assertTrue(run("event customcontrolap1 schemeQueryOrgChart {\"schemeId\":\"9999\"}")
                .contains("tip: 方案不存在，请切换其它方案进行查询。"));
        assertEquals("100002", chart(run("event customcontrolap1 schemeQueryOrgChart {\"schemeId\":\"5101\"}"))
                .getJSONObject("data").getString("id"));
        // With style 1001 gone, running 5101 asks to delete the scheme and names the changed
        // style; answering Yes leaves the panel with no schemes.
        List<String> output = run("data examples/orgchart/style-gone.json",
                "event customcontrolap1 schemeQueryOrgChart {\"schemeId\":\"5101\"}", "answer Yes");
        assertTrue(output.stream().anyMatch(line -> line.startsWith("confirm[schemeQueryCallbackKey]: "
                + "检测到查询方案的条件不存在，无法查询，是否删除方案？ | 结构图样式发生变动")));
        assertEquals(0, panel(output).getJSONArray("schemes").size());
    }

    @Test
    public void aSchemeIsSavedUnderTheStructureProjectWhenItsFieldsAndNameAreRight() {
        // First %s is the scheme name, second the remaining fields; the empty-name save also
        // leaves out root, style and relation types.
        String save = "event customcontrolap1 saveOrUpdateScheme {\"schemeName\":\"%s\",\"scheme\":{\"queryDate\":"
                + "\"2024-06-01\",\"orgs\":[\"100000\"],\"adminOrgTypes\":[\"1040\"]%s}}";
        String full = ",\"currentOrgChartRootNodeId\":\"100003\",\"chartStyleId\":\"1001\",\"coopRelTypes\":[\"1010\"]";
        // The blank name, the reserved name 常用条件过滤 and one duplicate are refused, so the panel
        // ends with two schemes.
        List<String> output = run(String.format(save, "", ""), String.format(save, "常用条件过滤", full),
                String.format(save, "研发中心", full), String.format(save, "平台研发", full));
        assertTrue(output.contains("error: “方案名称、查询组织”不能为空，请检查。"));
        assertTrue(output.contains("error: 方案名称不能为“常用条件过滤”，请修改。"));
        assertTrue(output.contains("error: 方案名称重复，请检查。"));
        assertEquals(2, panel(output).getJSONArray("schemes").size());
        assertTrue(panel(run("event customcontrolap1 setDefaultScheme {\"schemeId\":\"5101\",\"isDefault\":true}"))
                .getJSONObject("showScheme").getBooleanValue("default"));
    }

    @Test
    public void detailsOpenTheVersionOfTheDateWithinThePermissions() {
        // The seventh output line opens the version of 100002 valid on 2023-06-01, pk 1100002,
        // under its older name.
        assertTrue(run("event customcontrolap viewdetails {\"boid\":\"100002\",\"date\":\"2023-06-01\",\"isvirtualorg\":\"否\"}")
                .get(6).startsWith("opened haos_adminorgdetail pk=1100002 \"行政组织-技术中心\""));
        // perm-rnd.json denies data permission on 100002 with a tip, while perm-none.json denies
        // the details form itself with an error.
        assertTrue(HostScript.run(DATA, RND, OPEN, "event customcontrolap viewdetails {\"boid\":\"100002\","
                + "\"date\":\"2024-06-01\",\"isvirtualorg\":\"否\"}")
                .contains("tip: 您没有“研发中心”的数据权限，暂不支持查看详情，如有需要，请联系管理员。"));
        assertTrue(HostScript.run(DATA, "data examples/orgchart/perm-none.json", OPEN, "event customcontrolap viewdetails "
                + "{\"boid\":\"100002\",\"date\":\"2024-06-01\",\"isvirtualorg\":\"否\"}")
                .contains("error: 您没有“行政组织详情”的“查询”权限，如有需要，请联系管理员。"));
    }

    @Test
    public void aCardEditedReturnsToTheChart() {
        // The cardedit event opens the card edit form; renaming, savecard and close return to the
        // chart with flag cardedit and the new name.
        JSONObject reply = ControlData.last(run("event customcontrolap cardedit {\"needShowFields\":{\"id\":\"100002\","
                + "\"name\":\"研发中心\"},\"cardEditType\":\"edit\",\"type\":\"edit\"}", "set name 研发与创新中心",
                "do savecard", "close"), "customcontrolap");
        assertEquals("cardedit", reply.getString("flag"));
        assertEquals("研发与创新中心", reply.getJSONObject("data").getJSONObject("data").getString("name"));
    }

    @Test
    public void personalStylesNeedAUniqueNameAndAClickLeavesThem() {
        // The template's %s is the style name; the style roots the chart at 100002 with style 1001
        // and the tree hidden.
        String save = "event customcontrolap savePersonalStyle {\"name\":\"%s\",\"isHideTree\":\"1\",\"searchChartData\":"
                + "{\"chartStyleId\":\"1001\",\"currentOrgChartRootNodeId\":\"100002\"}}";
        // A blank name and a repeated name both give the same name error, hence the count of 2;
        // clicking 100005 while viewing asks to leave the style, and Yes charts 100005.
        List<String> output = run(String.format(save, " "), String.format(save, "研发视图"), String.format(save, "研发视图"),
                "node 100005", "answer Yes");
        assertEquals(2, output.stream().filter(line -> line.equals("error: 请按要求填写“名称”。")).count());
        assertTrue(output.contains("success: 个性化样式“研发视图”保存成功。"));
        assertTrue(output.contains("confirm[changeTreeRoot]: 将退出当前个性化样式的查看，前往以选定组织为根节点的结构图，请确认？"));
        assertEquals("100005", chart(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void theOrgTeamPickerIsAnsweredByTheChartPlugin() {
        // The org team picker's pick reaches the panel as its data; the org picker returns 100000
        // with number XH.
        assertEquals("100003", panel(run("event customcontrolap openOrgTeamF7 {}", "pick 100003"))
                .getJSONObject("data").getString("id"));
        assertEquals("XH", panel(run("event customcontrolap openOrgF7 {\"orgs\":[]}", "pick 100000"))
                .getJSONArray("orgs").getJSONObject(0).getString("number"));
    }
}
