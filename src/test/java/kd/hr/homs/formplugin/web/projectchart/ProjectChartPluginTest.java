/*
 * Tests the project team chart page by loading the example org and team data, opening
 * homs_projectchart and sending events to its two controls: customcontrolap, the chart, and
 * customcontrolap1, the query panel. The page's replies are printed as "data <control>: <json>"
 * lines. The helpers parse these lines back into JSON, and chart and panel pick the last reply of
 * each control. The tests cover the default scheme and tree on open, which teams may be charted,
 * query and scheme checks, saving schemes, details, the style picker, previews, unmasking and
 * event routing.
 */
package kd.hr.homs.formplugin.web.projectchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class ProjectChartPluginTest {

    /**
     * Data lines must come before OPEN in a script. LI_LEI adds a permission file that narrows the
     * visible teams, while SCHEMES and ENDED add the extra data some tests need.
     */
    private static final String ORGS = "data examples/orgchart/data.json";
    private static final String TEAMS = "data examples/projectchart/data.json";
    private static final String LI_LEI = "data examples/projectchart/perm-team.json";
    private static final String SCHEMES = "data src/test/resources/data/projectchart/schemes.json";
    private static final String ENDED = "data src/test/resources/data/projectchart/team-ended.json";
    private static final String OPEN = "open homs_projectchart";
    /**
     * Panel event that asks for the common default conditions; its empty JSON body carries no
     * condition.
     */
    private static final String RESET = "event customcontrolap1 commonConditionQuery {}";
    private static final String RD_TREE = "tree: 100002 研发中心 [100003 平台研发部, 100004 产品研发部]";
    /**
     * Filled with a date, a style id and a JSON fragment that must start with a comma. For
     * example, ("2023-06-01", "1003", "") ends in "showLevel":3}, and a fragment such as
     * ,"currentOrgChartRootNodeId":"200001" adds one more key.
     */
    private static final String QUERY = "event customcontrolap1 searchChartData {\"dateField\":\"%s\",\"chartStyleId\":"
            + "\"%s\",\"orgs\":[\"100000\"],\"showLevel\":3%s}";

    private static List<String> run(String... lines) {
        // The data lines and OPEN come first, so the page is opened over the loaded data before
        // the test's own lines run.
        List<String> script = new ArrayList<>(Arrays.asList(ORGS, TEAMS, OPEN));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    private static List<String> runAsLiLei(String... lines) {
        // The permission file sits between the team data and OPEN, so it is in force when the page
        // opens.
        List<String> script = new ArrayList<>(Arrays.asList(ORGS, TEAMS, LI_LEI, OPEN));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    private static List<JSONObject> sent(List<String> output, String control) {
        String prefix = "data " + control + ": ";
        // Parses every line for the control, in output order, so the index of a reply is the order
        // in which it was sent.
        return output.stream().filter(line -> line.startsWith(prefix))
                .map(line -> JSON.parseObject(line.substring(prefix.length()))).collect(Collectors.toList());
    }

    /** The last reply to the chart control, without its envelope. */
    private static JSONObject chart(List<String> output) {
        List<JSONObject> replies = sent(output, "customcontrolap");
        JSONObject reply = replies.get(replies.size() - 1);
        // Some chart replies wrap their payload with a flag and a data key; those are unwrapped so
        // that callers read the same shape either way.
        return reply.containsKey("flag") ? reply.getJSONObject("data") : reply;
    }

    private static JSONObject panel(List<String> output) {
        List<JSONObject> replies = sent(output, "customcontrolap1");
        // Panel replies are read from their data key.
        return replies.get(replies.size() - 1).getJSONObject("data");
    }

    private static List<String> lines(List<String> output, String prefix) {
        return output.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void openingRunsTheDefaultSchemeAndSendsTheShowParams() {
        List<String> output = run("event customcontrolap1 initParamsKey {}");
        assertEquals(Arrays.asList(RD_TREE, "tree: focus 200001 云平台项目组"), output.subList(1, 3));
        JSONObject team = sent(output, "customcontrolap").get(0).getJSONObject("data").getJSONObject("data");
        assertEquals("200001", team.getString("id"));
        assertEquals("李*", team.getJSONObject("showFields").getString("personname"));
        JSONObject params = panel(output);
        assertEquals("5301", params.getJSONObject("showScheme").getString("id"));
        assertEquals(1, params.getIntValue("showLevel"));
        assertEquals("[\"personname\"]", params.getJSONArray("desensitizeFields").toJSONString());
        JSONObject term = sent(output, "customcontrolap1").get(0).getJSONObject("data").getJSONObject("termRemain");
        assertFalse(term.getBooleanValue("hasLicense"));
        assertEquals(0, term.getIntValue("remainDays"));
    }

    @Test
    public void theTreeStartsAtTheCommonAncestorOfTheTeamsTheUserMaySee() {
        List<String> output = run(RESET);
        assertEquals(Arrays.asList(RD_TREE, "tree: focus 200001 云平台项目组"), lines(output, "tree: ").subList(2, 4));
        output = run(String.format(QUERY, "2023-06-01", "1003", ""));
        assertEquals("tree: 100000 星河集团 [100002 研发中心, 100005 市场部]", lines(output, "tree: ").get(2));
        output = runAsLiLei();
        assertEquals(Arrays.asList("tip: 当前查询条件中，“查询组织”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。",
                "tree: 100003 平台研发部 [200001 云平台项目组, 200003 数据中台项目组]", "tree: focus 200001 云平台项目组"),
                output.subList(1, 4));
    }

    @Test
    public void onlyAPermittedTeamIsCharted() {
        // An org node such as 100003 is not a team and only gets the choose-a-team message. Team
        // 200003 is charted with hasOrgPerm 1. For the restricted user, 200002 returns no data,
        // hasOrgPerm 0 and a no-permission message, and searching for it finds nothing.
        assertEquals("请选择需要查看的项目团队。", chart(run("node 100003")).getJSONObject("showErrorInfo").getString("message"));
        JSONObject reply = chart(run("node 200003"));
        assertEquals("200003", reply.getJSONObject("data").getString("id"));
        assertEquals(1, reply.getIntValue("hasOrgPerm"));
        reply = chart(runAsLiLei("node 200002"));
        assertNull(reply.get("data"));
        assertEquals(0, reply.getIntValue("hasOrgPerm"));
        assertEquals("您没有“移动端项目组”的数据权限，请点击其他项目团队。", reply.getJSONObject("showErrorInfo").getString("message"));
        assertTrue(runAsLiLei("search 移动端").contains("tip: 已完成搜索，未找到匹配项。"));
    }

    @Test
    public void aQueryNeedsDateAndStyleAndAVanishedStyleIsReplaced() {
        // A query without date and style gives the error, and the last chart reply carries code
        // "500". A query naming style 9999 gets the tip, falls back to style 2003 in
        // MATCH_CHART_STYLE_KEY, and still charts the given root 200009.
        List<String> output = run("event customcontrolap1 searchChartData {\"orgs\":[\"100000\"]}");
        assertTrue(output.contains("error: “查询日期”“结构图样式”不能为空，请检查。"));
        assertEquals("500", sent(output, "customcontrolap").get(sent(output, "customcontrolap").size() - 1).getString("code"));
        output = run(String.format(QUERY, "2023-06-01", "1003", ""),
                String.format(QUERY, "2023-06-01", "9999", ",\"currentOrgChartRootNodeId\":\"200009\""));
        assertTrue(output.contains("tip: 结构图样式”选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。"));
        assertEquals("2003", panel(output).getJSONObject("MATCH_CHART_STYLE_KEY").getString("id"));
        assertEquals("200009", chart(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void aQueryOnTheSameDateChartsTheTeamWithItsCardFields() {
        // A second query on the same date with root 200001 charts that team and keeps personname
        // masked.
        JSONObject team = chart(run(String.format(QUERY, "2024-06-01", "1003", ""), String.format(QUERY, "2024-06-01", "1003",
                ",\"currentOrgChartRootNodeId\":\"200001\""))).getJSONObject("data");
        assertEquals("李*", team.getJSONObject("showFields").getString("personname"));
    }

    @Test
    public void aQueryChangingOnlyTheOrgsRebuildsTheTree() {
        // A query on org 100001 first prints the empty-tree placeholder line, and the query on
        // 100000 then rebuilds the tree to RD_TREE with focus on 200001. subList(2) skips the
        // opening tree lines.
        List<String> trees = lines(run(String.format(QUERY, "2024-06-01", "1003", "").replace("100000", "100001"),
                String.format(QUERY, "2024-06-01", "1003", "")), "tree: ");
        assertEquals(Arrays.asList("tree: 8609760E-EF83-4775-A9FF-CCDEC7C0B689 暂无数据", RD_TREE, "tree: focus 200001 云平台项目组"),
                trees.subList(2, trees.size()));
    }

    @Test
    public void aSchemeIsCheckedForDateTeamStyleAndPermission() {
        // Unknown scheme 5999 gets the not-found tip. Scheme 5302 confirms deletion and names the
        // org condition as the invalid one.
        assertTrue(run("event customcontrolap1 schemeQueryProjectChart {\"schemeId\":\"5999\"}")
                .contains("tip: 方案不存在，请切换其它方案进行查询。"));
        String detail = "发生变动，方案不可查询，可能为以下原因：①没有对应权限 ②字段的值被删除。 | 您可删除方案或切换其它方案进行查询。";
        String confirm = "confirm[schemeQueryCallbackKey]: 检测到查询方案的条件不存在，无法查询，是否删除方案？ | ";
        assertTrue(run("event customcontrolap1 schemeQueryProjectChart {\"schemeId\":\"5302\"}")
                .contains(confirm + "查询组织" + detail));
        // Scheme 5305 names three invalid conditions. Answering "Yes" deletes it, so the store
        // dump has no 5305 row. For the restricted user, 5306 fails on the style only, and the
        // valid scheme 5303 focuses team 200009.
        List<String> output = run(SCHEMES, "event customcontrolap1 schemeQueryProjectChart {\"schemeId\":\"5305\"}",
                "answer Yes", "store bos_filterscheme");
        assertTrue(output.contains(confirm + "查询日期、查询组织、结构图样式" + detail));
        assertFalse(output.stream().anyMatch(line -> line.startsWith("bos_filterscheme 5305 ")));
        output = runAsLiLei(SCHEMES, "event customcontrolap1 schemeQueryProjectChart {\"schemeId\":\"5306\"}");
        assertTrue(output.contains(confirm + "结构图样式" + detail));
        output = run("event customcontrolap1 schemeQueryProjectChart {\"schemeId\":\"5303\"}");
        assertEquals("tree: focus 200009 品牌推广项目组", output.get(output.size() - 3));
    }

    @Test
    public void aSchemeIsSavedWithoutOrgsAndItsNameChecked() {
        // A blank name and empty scheme report three missing fields, and the reserved
        // common-condition name is refused. A valid save stores the name and root node but no orgs
        // key, and the second panel reply is flagged saveOrUpdateScheme.
        List<String> output = run("event customcontrolap1 saveOrUpdateScheme {\"schemeName\":\" \",\"scheme\":{}}");
        assertTrue(output.contains("error: “方案名称”“查询日期”“查询组织”不能为空，请检查。"));
        String save = "event customcontrolap1 saveOrUpdateScheme {\"schemeName\":\"%s\",\"scheme\":{\"queryDate\":"
                + "\"2023-06-01\",\"orgs\":[\"100000\"],\"currentOrgChartRootNodeId\":\"200009\",\"chartStyleId\":\"1003\"}}";
        assertTrue(run(String.format(save, "常用条件过滤")).contains("error: 方案名称不能为“常用条件过滤”，请修改。"));
        output = run(String.format(save, "品牌推广"), "store bos_filterscheme");
        String stored = output.get(output.size() - 1);
        assertTrue(stored.contains("品牌推广") && stored.contains("200009") && !stored.contains("orgs"));
        assertEquals("saveOrUpdateScheme", sent(output, "customcontrolap1").get(1).getString("flag"));
    }

    @Test
    public void detailsNeedTheirPermissionAndAVersionOnTheDate() {
        // Details of 200001 open its base info form with pk 210001. On the same date, 200009 opens
        // nothing. The restricted user gets the no-query-permission error, and the permission
        // query reports hasProjectDetailPerm 0.
        String details = "event customcontrolap viewdetails {\"boid\":\"200001\",\"date\":\"2024-06-01\"}";
        List<String> output = run(details);
        assertTrue(output.get(output.size() - 1).startsWith("opened haos_projteambaseinfo pk=210001 \"项目团队-云平台项目组\""));
        output = run("event customcontrolap viewdetails {\"boid\":\"200009\",\"date\":\"2024-06-01\"}");
        assertFalse(output.get(output.size() - 1).startsWith("opened"));
        assertTrue(runAsLiLei(details).contains("error: 您没有“项目团队详情”的“查询”权限，如有需要，请联系管理员。"));
        assertEquals(0, chart(runAsLiLei("event customcontrolap projectChartPermQuery {}")).getIntValue("hasProjectDetailPerm"));
    }

    @Test
    public void theStylePickerOffersThePresetAndTheStylesOfPermittedOrgs() {
        // For the restricted user, the style F7 lists two styles. Picking 2004 sends that style's
        // id back in the panel data.
        List<String> output = runAsLiLei("event customcontrolap1 openOrgChartStyleF7 {}");
        assertEquals("list homs_chartstyle (2): PRJ001 平台研发项目样式 项目团队 1; SYS003 项目团队图样式 项目团队 1",
                output.get(output.size() - 1));
        output = run("event customcontrolap1 openOrgChartStyleF7 {}", "pick 2004");
        assertEquals("2004", panel(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void refreshAnalysisPreviewAndUnmaskingAnswerThePanel() {
        // Refresh prints a new tree after the query's trees (index 4) and answers with a
        // refreshProjectChart flag. Analysing scheme 5301 returns its team 200001. Previewing root
        // 200002 returns its name and a maxLevel of 2.
        List<String> output = run(String.format(QUERY, "2023-06-01", "1003", ""), "event customcontrolap1 refreshProjectChart {}");
        assertEquals("tree: 100000 星河集团 [100002 研发中心, 100005 市场部]", lines(output, "tree: ").get(4));
        assertEquals("refreshProjectChart", sent(output, "customcontrolap1").get(sent(output, "customcontrolap1").size() - 1)
                .getString("flag"));
        assertEquals("200001", panel(run("event customcontrolap1 analyseScheme {\"schemeId\":\"5301\"}"))
                .getJSONObject("showOrgTeam").getString("id"));
        JSONObject preview = panel(run("event customcontrolap1 changeQueryCondition {\"dateField\":\"2023-06-01\","
                + "\"orgs\":[\"100000\"],\"currentOrgChartRootNodeId\":\"200002\"}"));
        assertEquals("移动端项目组", preview.getJSONObject("showOrgTeam").getString("name"));
        assertEquals(2, preview.getIntValue("maxLevel"));
        // With isDesensitize 0 the chart returns the unmasked personname, with 1 the masked one,
        // and an empty name stays empty.
        String unmask = "event customcontrolap desensitizeInfoQuery {\"currentNodeId\":\"200001\",\"personname\":\"%s\","
                + "\"isDesensitize\":%d}";
        assertEquals("李雷", chart(run(String.format(unmask, "李*", 0))).getString("personname"));
        assertEquals("李*", chart(run(String.format(unmask, "李雷", 1))).getString("personname"));
        assertEquals("", chart(run(String.format(unmask, "", 0))).getString("personname"));
    }

    @Test
    public void aPreviewCountsTheLevelsOfThePreviewedDate() {
        // With the ENDED data loaded, the preview of root 200001 counts two levels.
        assertEquals(2, panel(HostScript.run(ORGS, TEAMS, ENDED, OPEN, "event customcontrolap1 changeQueryCondition "
                + "{\"dateField\":\"2023-06-01\",\"orgs\":[\"100000\"],\"currentOrgChartRootNodeId\":\"200001\"}"))
                .getIntValue("maxLevel"));
    }

    @Test
    public void afterAResetANodeIsChartedOnToday() {
        // After a dated query and a reset, clicking node 200001 charts it with no children key.
        JSONObject team = chart(HostScript.run(ORGS, TEAMS, ENDED, OPEN, String.format(QUERY, "2023-06-01", "1003", ""), RESET,
                "node 200001")).getJSONObject("data");
        assertEquals("200001 null", team.getString("id") + " " + team.get("children"));
    }

    @Test
    public void anExpandedNodeGetsItsTeamsAndATeamNotInTheTreeIsFoundInTheStructure() {
        // After node 100004 is expanded, searching finds team 200004, which is not in the tree.
        // The tree focus line is third from the end, and the chart shows that team.
        List<String> output = run("expand 100004", "search 一期");
        assertEquals("tree: focus 200004 移动端一期小组", output.get(output.size() - 3));
        assertEquals("200004", chart(output).getJSONObject("data").getString("id"));
    }

    @Test
    public void theOrgPickerRoutingAndTheOtherEventsReachTheirControls() {
        // The org F7 opens the org list under its caption, and picking 100000 returns its number
        // to the panel. dataRouteKey with routeTarget 2 forwards its data to the panel.
        List<String> output = run("event customcontrolap1 openOrgF7 {\"orgs\":[{\"id\":\"100000\"}]}", "pick 100000");
        assertTrue(output.contains("opened bos_listf7 of bos_org \"组织体系管理组织\""));
        assertEquals("XH", panel(output).getJSONArray("orgs").getJSONObject(0).getString("number"));
        output = run("event customcontrolap dataRouteKey {\"routeTarget\":2,\"data\":\"x\"}");
        assertEquals("x", panel(output).getString("data"));
        // The export-log event stores an operation log row for this form, which is second to last
        // in the output. closeProjectChart then closes the list.
        output = run("event customcontrolap addChartExportOperateLog {}", "store bos_operationlog",
                "event customcontrolap closeProjectChart {}");
        assertTrue(output.get(output.size() - 2).contains("\"formid\":\"homs_projectchart\""));
        assertEquals("closed bos_list", output.get(output.size() - 1));
    }
}
