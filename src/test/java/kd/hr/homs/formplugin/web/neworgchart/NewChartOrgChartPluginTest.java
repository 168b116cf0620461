/*
 * Tests the new org chart page: the tree and init reply on open, and how the chart sent to
 * customcontrolap changes under several kinds of input. These are tree clicks, searches, F7 filter
 * pickers, schemes, dates, structure projects, personal styles, detail queries, toolbar operations
 * and card edits. Each test scripts the host from the shared data and compares charts through
 * tree, which flattens nested chartData into a short id string. Reply and line indexes count every
 * reply the earlier steps produce.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;

public class NewChartOrgChartPluginTest {

    /**
     * Package-visible together with OPEN, so other tests in this package can start from the same
     * data and page.
     */
    static final String DATA = "data examples/neworgchart/data.json";
    static final String OPEN = "open homs_orgchart_new";
    private static final String CC = "customcontrolap";

    /** The chart as "id[children]", e.g. 1001[1002[1003],1005]. */
    static String tree(JSONObject node) {
        // A missing chartData, as on the no-data node, prints as null instead of failing.
        if (node == null) {
            return null;
        }
        JSONArray children = node.getJSONArray("children");
        List<String> shown = new ArrayList<>();
        // The null check sits in the loop condition, so a node without a children array ends as a
        // bare id; children print in array order.
        for (int i = 0; children != null && i < children.size(); i++) {
            shown.add(tree(children.getJSONObject(i)));
        }
        // A leaf 1008 gives "1008", and 1003 holding only 1008 gives "1003[1008]"; each level adds
        // one pair of brackets.
        return node.getString("id") + (shown.isEmpty() ? "" : "[" + String.join(",", shown) + "]");
    }

    private static JSONObject lastData(String... lines) {
        // Runs the script and returns the data of the last customcontrolap reply, for tests that
        // need only the final chart state.
        return Replies.last(CC, HostScript.run(lines)).getJSONObject("data");
    }

    @Test
    public void openingShowsThePermittedTreeAndSendsTheInitReply() {
        List<String> output = HostScript.run(DATA, OPEN);
        assertEquals("tree: 1001 远航集团（远航集团） [1002 华东公司, 1005 华南公司, virtual100000 无上级组织]", output.get(1));
        JSONObject reply = Replies.last(CC, output);
        assertEquals("initOrgChart init", reply.getString("eventName") + " " + reply.getString("eventStatus"));
        JSONObject data = reply.getJSONObject("data");
        // The chart holds all the permitted orgs, including 1008 three levels down, while the tree
        // line above lists only the root's children.
        assertEquals("1001[1002[1003[1008],1004],1005[1006]]", tree(data.getJSONObject("chartData")));
        JSONObject enums = data.getJSONObject("enumList");
        assertEquals(11, enums.getJSONArray("fields").size());
        assertEquals("1011", enums.getJSONArray("chartViewSchemeList").getJSONObject(0).getString("id"));
        assertEquals(3, enums.getIntValue("orgLevel"));
        assertEquals("远航集团;远航研究院", data.getJSONObject("filterForms").getJSONObject("filterFields").getString("orgs"));
        // orgColor is checked only for 1002 and 1003, so other orgs may carry colours without
        // breaking this assertion.
        assertEquals("{\"1002\":\"#276FF5\",\"1003\":\"#16B8B1\"}", "{\"1002\":\"" + data.getJSONObject("orgColor")
                .getString("1002") + "\",\"1003\":\"" + data.getJSONObject("orgColor").getString("1003") + "\"}");
        assertEquals("组织类型", data.getJSONObject("legendList").getString("title"));
    }

    @Test
    public void aStructureWithoutOrgsShowsTheNoDataNode() {
        List<String> output = HostScript.run(DATA, OPEN + " showStructProjectType=1030");
        // Structure type 1030 has no orgs, so the tree holds only the notInit100000 placeholder
        // and the init reply has no chartData.
        assertTrue(output.contains("tree: notInit100000 当前日期无数据节点。"));
        assertNull(Replies.last(CC, output).getJSONObject("data").get("chartData"));
    }

    @Test
    public void aDefaultSchemeWhoseConditionsChangedFallsBackToTheDefaults() {
        List<String> output = HostScript.run(DATA, "data examples/neworgchart/oldscheme.json", OPEN);
        assertEquals("tip: 当前查询条件中，“行政组织类型”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。",
                output.get(1));
        assertEquals("1001[1002[1003[1008],1004],1005[1006]]",
                tree(Replies.last(CC, output).getJSONObject("data").getJSONObject("chartData")));
    }

    @Test
    public void aPageStatusWithoutAChartStyleStillOpensAndChangesTheStructure() {
        // With no chart style in the page status, both the init reply and the structure change
        // reply still carry charts.
        List<JSONObject> replies = Replies.all(CC, HostScript.run(DATA, "data src/test/resources/data/neworgchart/no-chartstyle.json",
                OPEN, "event customcontrolap changeStructProject 1020"));
        assertEquals("1001[1002[1003[1008],1004],1005[1006]] 1001[1003]", tree(replies.get(0).getJSONObject("data")
                .getJSONObject("chartData")) + " " + tree(replies.get(1).getJSONObject("data").getJSONObject("chartData")));
    }

    @Test
    public void treeClicksSearchesAndExpandsDriveTheChart() {
        List<String> output = HostScript.run(DATA, OPEN, "node 1005", "node virtual100000", "search 核算",
                "search 不存在的组织");
        List<JSONObject> replies = Replies.all(CC, output);
        // Reply 1 answers the click on 1005 with the chart rooted there, and reply 2 answers
        // virtual100000 with an error tip.
        assertEquals("1005[1006]", tree(replies.get(1).getJSONObject("data").getJSONObject("chartData")));
        assertEquals("本节点无数据，请点击其它组织。", replies.get(2).getJSONObject("data").getJSONObject("errTips")
                .getString("info"));
        // Searching 核算 leaves only org 1008, and a search with no hit ends in the not-found tip.
        assertEquals("1008", tree(replies.get(3).getJSONObject("data").getJSONObject("chartData")));
        assertEquals("tip: 已完成搜索，没有找到搜索项。", output.get(output.size() - 1));
    }

    @Test
    public void anOrgWithoutPermissionIsRefusedAndTheTreeStartsAtThePermittedOrgs() {
        List<String> output = HostScript.run(DATA, "data examples/neworgchart/perm.json", OPEN, "node 1001");
        // perm.json permits only the 华南公司 branch, so the tree starts at 1005, and clicking 1001
        // answers with a permission tip naming that org.
        assertEquals("tree: 1005 华南公司（华南公司） [1006 华南研发部]", output.get(1));
        assertEquals("您没有“远航集团”的数据权限，请点击其他组织。",
                Replies.last(CC, output).getJSONObject("data").getJSONObject("errTips").getString("info"));
    }

    @Test
    public void filterPickersReplaceOneConditionAndPruneTheChart() {
        JSONObject types = lastData(DATA, OPEN, "node 1002", "event customcontrolap openF7 haos_adminorgtype",
                "pick 1020,1040");
        assertEquals("1002[1003[1008],1004]", tree(types.getJSONObject("chartData")));
        assertEquals("公司;部门", types.getJSONObject("showText").getString("showAdminOrgTypes"));
        JSONObject function = lastData(DATA, OPEN, "node 1003", "event customcontrolap openF7 haos_adminorgfunction",
                "pick 301");
        assertEquals("1003[1008]", tree(function.getJSONObject("chartData")));
        assertEquals("财务", function.getJSONObject("showText").getString("orgfunction"));
    }

    @Test
    public void eachExtraFilterShowsTheNamesOfItsOwnEntity() {
        // layer-filter.json adds the org layer filter, so two extra filters are active at once and
        // each showText key holds names from its own entity.
        JSONObject shown = lastData(DATA, "data src/test/resources/data/neworgchart/layer-filter.json", OPEN, "node 1003",
                "event customcontrolap openF7 haos_adminorgfunction", "pick 301",
                "event customcontrolap openF7 haos_adminorglayer", "pick 401").getJSONObject("showText");
        assertEquals("财务 一级组织", shown.getString("orgfunction") + " " + shown.getString("orglayer"));
    }

    @Test
    public void backToTheNormalQueryAnExtraFilterWithoutADefaultIsDropped() {
        // Leaving the personal query drops the function filter picked before, so the later click
        // on 1005 shows its full branch with 1006.
        assertEquals("1005[1006]", tree(lastData(DATA, OPEN, "node 1003", "event customcontrolap openF7 haos_adminorgfunction",
                "pick 301", "event customcontrolap personalToNormalQuery", "node 1005").getJSONObject("chartData")));
    }

    @Test
    public void aPickerOffersItsEntityWithTheCurrentConditionsPreselected() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap openF7 bos_org", "close",
                "event customcontrolap openF7 haos_teamcoopreltype");
        assertEquals(Arrays.asList("opened bos_listf7 of bos_org \"组织体系管理组织\"",
                "list bos_org (2): YH 远航集团; YHY 远航研究院", "closed bos_listf7",
                "opened bos_listf7 of haos_teamcoopreltype", "list haos_teamcoopreltype (2): 01 行政关系; 02 业务协作"),
                Replies.lines(output).subList(5, 10));
    }

    @Test
    public void anotherDateShowsTheNamesOfThatDay() {
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap changeQueryDate 2021-06-01");
        assertEquals("tree: 1001 远航集团（远航集团） [1002 华东分公司, 1005 华南公司, virtual100000 无上级组织]",
                Replies.lines(output).get(5));
    }

    @Test
    public void anotherStructureProjectRebuildsTheTreeAndSendsItsSchemes() {
        // Structure project 1020 puts 1003 directly under 1001 and sends a changeStructProject
        // update reply.
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap changeStructProject 1020");
        assertEquals("tree: 1001 远航集团（远航集团） [1003 华东财务部]", Replies.lines(output).get(5));
        JSONObject reply = Replies.last(CC, output);
        assertEquals("changeStructProject update", reply.getString("eventName") + " " + reply.getString("eventStatus"));
        assertEquals("1001[1003]", tree(reply.getJSONObject("data").getJSONObject("chartData")));
    }

    @Test
    public void aSchemeIsAppliedAndAMissingOneRefused() {
        JSONObject data = lastData(DATA, OPEN, "event customcontrolap changeSchemeQuery 4001");
        assertEquals("1002[1003[1008],1004]", tree(data.getJSONObject("chartData")));
        // schemeField joins the scheme's type names with commas, unlike the semicolons of the
        // picker's showText.
        assertEquals("公司,部门", data.getJSONObject("schemeField").getString("showAdminOrgTypes"));
        List<String> output = HostScript.run(DATA, OPEN, "event customcontrolap changeSchemeQuery 999");
        assertEquals("tip: 方案不存在，请切换其它方案进行查询。", output.get(output.size() - 1));
    }

    @Test
    public void aSchemeWithoutAnExtraFilterDropsThePickedOne() {
        // Applying scheme 4001 drops the picked function filter, so clicking 1005 afterwards shows
        // 1006 again.
        assertEquals("1005[1006]", tree(lastData(DATA, OPEN, "node 1003", "event customcontrolap openF7 haos_adminorgfunction",
                "pick 301", "event customcontrolap changeSchemeQuery 4001", "node 1005").getJSONObject("chartData")));
    }

    @Test
    public void upOneLevelAndSetTopMoveTheChartRoot() {
        // nodeUpholeQuery names the parent to go up to; the chart is then rooted at 1002 with all
        // its children, not only 1003.
        JSONObject up = lastData(DATA, OPEN, "event customcontrolap nodeUpholeQuery {\"parentNodeId\":\"1002\","
                + "\"currentNodeId\":\"1003\"}");
        assertEquals("1002[1003[1008],1004]", tree(up.getJSONObject("chartData")));
        JSONObject top = lastData(DATA, OPEN, "event customcontrolap changeTopNodeQuery 1005");
        assertEquals("1005[1006]", tree(top.getJSONObject("chartData")));
        // The chart rooted at 1005 after the set-top event carries isUphole 1.
        assertEquals(1, top.getJSONObject("chartData").getIntValue("isUphole"));
    }

    @Test
    public void upOneLevelInACooperationChartFollowsTheRelation() {
        // Picking relation type 1020 under 1002 switches to the cooperation chart, where 1006 from
        // the 华南 branch sits under 1002.
        List<String> output = HostScript.run(DATA, OPEN, "node 1002", "event customcontrolap openF7 haos_teamcoopreltype",
                "pick 1020", "event customcontrolap nodeUpholeQuery {\"parentNodeId\":\"1001\",\"currentNodeId\":\"1002\"}");
        List<JSONObject> replies = Replies.all(CC, output);
        assertEquals("1002[1004,1006]", tree(replies.get(2).getJSONObject("data").getJSONObject("chartData")));
        // Going up from 1002 in that chart adds 1001 above it and keeps the cooperating children.
        assertEquals("1001[1002[1004,1006]]", tree(replies.get(3).getJSONObject("data").getJSONObject("chartData")));
    }

    @Test
    public void cooperatingOrgsOutsideThePermissionStayWhereTheParameterShowsThemAll() {
        String pick = "event customcontrolap openF7 haos_teamcoopreltype";
        // coop-all.json sets the parameter that shows cooperating orgs outside the permission, and
        // picking the relation twice gives the same chart both times.
        List<JSONObject> replies = Replies.all(CC, HostScript.run(DATA, "data examples/neworgchart/coop-all.json",
                OPEN, "node 1002", pick, "pick 1020", pick, "pick 1020"));
        assertEquals("1002[1004,1006] 1002[1004,1006]", tree(replies.get(2).getJSONObject("data").getJSONObject("chartData"))
                + " " + tree(replies.get(3).getJSONObject("data").getJSONObject("chartData")));
    }

    @Test
    public void orgDetailListsTheEmployeesAndSubordinates() {
        JSONObject detail = lastData(DATA, OPEN, "event customcontrolap queryOrgDetailData {\"id\":\"1002\","
                + "\"showFields\":{\"name\":\"华东公司\",\"number\":\"YHJT01\"}}").getJSONObject("detailData");
        assertEquals("华东公司", detail.getString("title"));
        // The second count entry of 1002's detail is the subordinate departments, 3 of them.
        assertEquals("下属部门 3", detail.getJSONArray("numInfos").getJSONObject(1).getString("label") + " "
                + detail.getJSONArray("numInfos").getJSONObject(1).getString("num"));
        JSONObject employees = lastData(DATA, OPEN, "event customcontrolap queryOrgDetailData {\"id\":\"1003\","
                + "\"showFields\":{\"name\":\"华东财务部\"}}").getJSONObject("detailData").getJSONArray("listInfos")
                .getJSONObject(0);
        // The first list of 1003's detail holds its two direct employees, and the second of them
        // carries a part-time tag.
        assertEquals("直属员工 （2）", employees.getString("name"));
        assertEquals("兼职", employees.getJSONArray("list").getJSONObject(1).getJSONArray("tags").getJSONObject(0)
                .getString("info"));
    }

    @Test
    public void aPersonalStyleShowsItsSavedChartWithoutAPermissionTip() {
        // Personal style 3001 brings its saved chart rooted at 1002 and chart style 1011, and the
        // data has no errTips key.
        JSONObject data = lastData(DATA, OPEN, "event customcontrolap queryByPersonalStyle {\"personalStyleId\":\"3001\"}");
        assertEquals("1002[1003[1008],1004]", tree(data.getJSONObject("chartData")));
        assertEquals("1011", data.getString("chartStyleId"));
        assertNull(data.get("errTips"));
    }

    @Test
    public void toolbarOperationsBecomeFrontEndEventsWhenPermitted() {
        List<String> output = HostScript.run(DATA, OPEN, "do edit_donothing", "show save edit", "do export_png");
        assertEquals("edit downPNG", Replies.all(CC, output).get(1).getString("data") + " "
                + Replies.last(CC, output).getString("data"));
        assertEquals(Arrays.asList("save: visible=true", "edit: visible=false"), Replies.lines(output).subList(5, 7));
        // noexport.json withholds the export permission, so export_pdf ends in a permission error.
        List<String> refused = HostScript.run(DATA, "data examples/neworgchart/noexport.json", OPEN, "do export_pdf");
        assertEquals("error: 无“行政组织结构图查询”的“导出”权限，请联系管理员。", refused.get(refused.size() - 1));
    }

    @Test
    public void cardEditReturnsTheEditedFieldsToTheChart() {
        // The cardEdit event is for org 1003; after the name is changed and savecard runs, closing
        // yields a cardEdit reply whose data holds the edited name with the id.
        JSONObject reply = Replies.last(CC, HostScript.run(DATA, OPEN, "event customcontrolap cardEdit "
                + "{\"needShowFields\":{\"id\":\"1003\",\"name\":\"华东财务部\"},\"type\":\"add\"}",
                "set name 华东财务中心", "do savecard", "close"));
        assertEquals("cardEdit {\"name\":\"华东财务中心\",\"id\":\"1003\"}", reply.getString("eventName") + " "
                + reply.getString("data"));
    }
}
