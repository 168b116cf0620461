/*
 * Drives the position relation chart page through HostScript, which answers all its events on one
 * control, customcontrolap, and reads the data of each reply. Opening charts the top position the
 * user's admin-org permission allows, in the best matching style. Queries, top-node switches and
 * drill-ups re-chart a chosen position along the chosen relation type. The other tests cover name
 * unmasking, fallback when a queried position ends, the pickers, the details page, schemes and
 * what users with narrowed or no permission see. run starts every script with the base data and
 * the open line.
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

public class PositionRelationChartPluginTest {

    private static final String DATA = "data examples/orgchart/data.json";
    private static final String OPEN = "open homs_positionrelation";
    /**
     * First %s is the relation type, second extra JSON appended to the query, such as
     * ,"positionId":"300003".
     */
    private static final String QUERY = "event customcontrolap searchChartData {\"dateField\":\"2024-06-01\","
            + "\"orgs\":[\"100000\"],\"chartStyleId\":\"1002\",\"coopRelTypes\":[\"%s\"]%s}";

    private static List<String> run(String... lines) {
        List<String> script = new ArrayList<>(Arrays.asList(DATA, OPEN));
        script.addAll(Arrays.asList(lines));
        return HostScript.run(script.toArray(new String[0]));
    }

    private static JSONObject reply(List<String> output) {
        return ControlData.last(output, "customcontrolap").getJSONObject("data");
    }

    @Test
    public void openingShowsTheTopPositionUnderTheRootOrgInTheUsersBestStyle() {
        // The opening reply is an initData event: top position 董事长 with child 300002, style 2001,
        // a masked holder name and no licence.
        JSONObject reply = ControlData.last(run(), "customcontrolap");
        assertEquals("initData", reply.getString("eventName"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("董事长", data.getJSONObject("positionId").getString("name"));
        assertEquals(Arrays.asList("300002"), ControlData.childIds(data.getJSONObject("positionNodeData")));
        assertEquals("2001", data.getJSONObject("MATCH_CHART_STYLE_KEY").getString("id"));
        assertEquals("王**", data.getJSONObject("positionNodeData").getJSONObject("showFields").getString("personname"));
        assertFalse(data.getJSONObject("termRemain").getBooleanValue("hasLicense"));
    }

    @Test
    public void aQueryNeedsAPositionAndThenShowsItsSubordinates() {
        // A query without positionId gives an error and an empty reply; with 300003 it lists
        // 300004 and 300005.
        List<String> output = run(String.format(QUERY, "1010", ""));
        assertTrue(output.contains("error: “查询岗位”不能为空，请检查。"));
        assertTrue(reply(output).isEmpty());
        JSONObject data = reply(run(String.format(QUERY, "1010", ",\"positionId\":\"300003\"")));
        assertEquals(Arrays.asList("300004", "300005"), ControlData.childIds(data.getJSONObject("positionNodeData")));
    }

    @Test
    public void switchingTheTopNodeAndDrillingUpRequeryTheChart() {
        // changeTopNodeQuery roots the chart at 300004; nodeUpholeQuery with parent 300002 charts
        // that parent, whose children are 300003 and 300006.
        assertEquals("300004", reply(run("event customcontrolap changeTopNodeQuery {\"currentNodeId\":\"300004\"}"))
                .getJSONObject("positionNodeData").getString("id"));
        assertEquals(Arrays.asList("300003", "300006"), ControlData.childIds(reply(run(
                "event customcontrolap nodeUpholeQuery {\"parentNodeId\":\"300002\"}")).getJSONObject("positionNodeData")));
    }

    @Test
    public void anotherRelationTypeFollowsItsRelationsOnlyWhereTheOrgAllowsIt() {
        // Relation type 1020 leads from 300004 to 300006, but with coop-off.json the same query
        // finds no children.
        String dashed = String.format(QUERY, "1020", ",\"positionId\":\"300004\"");
        assertEquals(Arrays.asList("300006"), ControlData.childIds(reply(run(dashed)).getJSONObject("positionNodeData")));
        List<String> output = HostScript.run(DATA, "data src/test/resources/data/orgchart/coop-off.json", OPEN, dashed);
        assertEquals(Arrays.asList(), ControlData.childIds(reply(output).getJSONObject("positionNodeData")));
    }

    @Test
    public void theHoldersNameIsUnmaskedOnRequest() {
        // isDesensitize 0 returns the unmasked name for the masked one sent.
        assertEquals("赵云飞", reply(run("event customcontrolap desensitizeInfoQuery "
                + "{\"positionId\":\"300003\",\"personname\":\"赵**\",\"isDesensitize\":0}")).getString("personname"));
    }

    @Test
    public void refreshAfterThePositionEndedFallsBackToTheTopPositionByItsBoid() {
        // position-versions.json is loaded before the query and position-ended.json before the
        // refresh; the refresh then shows a tip and falls back to top position 300001 for both the
        // node and the query position.
        List<String> output = run("data examples/orgchart/position-versions.json",
                String.format(QUERY, "1010", ",\"positionId\":\"300003\""),
                "data src/test/resources/data/orgchart/position-ended.json", "event customcontrolap refreshPositionChart {}");
        assertTrue(output.contains("tip: 当前查询条件中，“查询岗位”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。"));
        JSONObject data = reply(output);
        assertEquals("300001", data.getJSONObject("positionNodeData").getString("id"));
        assertEquals("300001", data.getJSONObject("positionId").getString("id"));
    }

    @Test
    public void thePickersReturnTheChosenOrgsPositionStyleAndRelationType() {
        // The org picker reports existPosition for 300003 under 100000; the position picker lists
        // six positions, and the pick returns 300004.
        assertTrue(reply(run("event customcontrolap openOrgF7 {\"queryDate\":\"2024-06-01\",\"positionId\":\"300003\","
                + "\"orgs\":[]}", "pick 100000")).getBooleanValue("existPosition"));
        List<String> output = run("event customcontrolap openPositionF7 {\"orgs\":[\"100000\"],"
                + "\"queryDate\":\"2024-06-01\"}", "pick 300004");
        assertTrue(output.contains("list hbpm_positionhr (6): P001 董事长; P002 总裁; P003 研发总监; P004 平台研发经理; "
                + "P005 产品研发经理; P006 市场总监"));
        assertEquals("300004", reply(output).getJSONObject("positionInfo").getString("id"));
        assertEquals("2001", reply(run("event customcontrolap openOrgChartStyleF7 {}", "pick 2001"))
                .getJSONObject("data").getString("id"));
        assertEquals("虚线汇报", reply(run("event customcontrolap openTeamCooprelTypeF7 {}", "pick 1020"))
                .getJSONObject("data").getString("name"));
    }

    @Test
    public void detailsOpenThePositionVersionOfTheDateUnlessThePermissionIsDenied() {
        String details = "event customcontrolap viewdetails {\"id\":\"300003\",\"date\":\"2024-06-01\"}";
        // Details open the position bill titled with the position name, with historyDate first and
        // the position id last.
        assertTrue(run(details).get(2).startsWith("opened homs_positionbill \"岗位 - 研发总监\" {\"historyDate\":"));
        assertTrue(run(details).get(2).endsWith("\"position\":\"300003\"}"));
        // perm-none.json denies the details action with an error.
        assertTrue(HostScript.run(DATA, "data examples/orgchart/perm-none.json", OPEN, details)
                .contains("error: 无“岗位关系图”的“查询岗位详情”权限，请联系管理员。"));
    }

    @Test
    public void schemeNamesAreCheckedBeforeTheSchemeIsSaved() {
        String save = "event customcontrolap saveOrUpdateScheme {\"schemeName\":\"%s\",\"scheme\":{\"queryDate\":"
                + "\"2024-06-01\",\"orgs\":[\"100000\"],\"positionId\":\"300004\",\"chartStyleId\":\"1002\","
                + "\"coopRelTypes\":[\"1010\"]}}";
        // Blank, reserved and duplicate names are refused before saving, so one new scheme is
        // added and the reply lists three.
        List<String> output = run(String.format(save, " "), String.format(save, "常用条件过滤"),
                String.format(save, "研发线"), String.format(save, "平台研发"));
        assertTrue(output.contains("error: “方案名称”不能为空，请检查。"));
        assertTrue(output.contains("error: 方案名称不能为“常用条件过滤”，请修改。"));
        assertTrue(output.contains("error: 方案名称重复，请检查。"));
        assertEquals(3, reply(output).getJSONArray("schemes").size());
    }

    @Test
    public void theDefaultSchemeOpensTheChartAtItsPosition() {
        // After 5001 is made default, reopening the page charts its position 300003; running 5001
        // directly marks it as the shown scheme.
        List<String> output = run("event customcontrolap setDefaultScheme {\"schemeId\":\"5001\",\"isDefault\":true}",
                "close", OPEN);
        assertEquals("300003", reply(output).getJSONObject("positionNodeData").getString("id"));
        assertEquals("5001", reply(run("event customcontrolap schemeQueryOrgChart {\"schemeId\":\"5001\"}"))
                .getJSONObject("showScheme").getString("id"));
    }

    @Test
    public void aSchemeWhosePositionIsGoneIsOfferedForDeletion() {
        // Scheme 5002's position has changed, so the third output line asks to delete it, and Yes
        // leaves one scheme.
        List<String> output = run("event customcontrolap schemeQueryOrgChart {\"schemeId\":\"5002\"}", "answer Yes");
        assertTrue(output.get(2).startsWith("confirm[schemeQueryCallbackKey]: 检测到查询方案的条件不存在，无法查询，是否删除方案？ | "
                + "查询岗位发生变动"));
        assertEquals(1, reply(output).getJSONArray("schemes").size());
    }

    @Test
    public void theTopPositionFollowsTheUsersAdminOrgPermission() {
        // perm-rnd.json starts the chart at 300004; perm-none.json gives no position node and an
        // error instead.
        assertEquals("300004", reply(HostScript.run(DATA, "data examples/orgchart/perm-rnd.json", OPEN))
                .getJSONObject("positionNodeData").getString("id"));
        JSONObject none = reply(HostScript.run(DATA, "data examples/orgchart/perm-none.json", OPEN));
        assertNull(none.get("positionNodeData"));
        assertEquals("您权限范围内无岗位数据，请联系管理员确认或获取。", none.getString("showErrorInfo"));
    }
}
