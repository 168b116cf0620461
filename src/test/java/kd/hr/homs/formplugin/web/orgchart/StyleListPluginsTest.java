/*
 * Checks the chart style, position chart style and card style lists by running scripted steps
 * through HostScript and comparing the returned output lines. Every run begins with DATA, and
 * cases that add permission data lines after it show each list either narrowing or staying whole.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class StyleListPluginsTest {

    private static final String DATA = "data examples/orgchart/data.json";

    @Test
    public void eachStyleListKeepsItsDimensionsAndCardFlags() {
        // Index 1 is the second output line, the list that the open step produces. Each list line
        // gives the row count in brackets, then each row's number, name, dimension and flag, so a
        // change in row order or flags breaks these exact matches.
        assertEquals("list homs_chartstyle (2): SYS001 组织结构图样式 行政组织 1; SYS003 项目团队图样式 项目团队 1",
                HostScript.run(DATA, "open homs_chartstyle").get(1));
        assertEquals("list homs_position_chartstyle (2): SYS002 岗位关系图样式 岗位 1; POS001 研发岗位关系样式 岗位 1",
                HostScript.run(DATA, "open homs_position_chartstyle").get(1));
        assertEquals("list homs_cardstyle (4): CS001 组织卡片一 行政组织 1; CS002 组织卡片二 行政组织 1; "
                + "CS004 项目卡片一 项目团队 1; CS101 研发中心卡片 行政组织 1", HostScript.run(DATA, "open homs_cardstyle").get(1));
    }

    @Test
    public void theCardStyleListShowsOnlyTheUsersOrgsStyles() {
        // With both permission data lines added, the card list comes back empty, and the expected
        // text keeps the trailing space after the colon.
        assertEquals("list homs_cardstyle (0): ", HostScript.run(DATA, "data examples/orgchart/perm-rnd.json",
                "data src/test/resources/data/orgchart/perm-rnd-orgs.json", "open homs_cardstyle").get(1));
    }

    @Test
    public void fullOrgPermissionKeepsPositionStylesBesideLimitedProjects() {
        assertEquals("list homs_position_chartstyle (2): SYS002 岗位关系图样式 岗位 1; POS001 研发岗位关系样式 岗位 1",
                HostScript.run(DATA, "data src/test/resources/data/orgchart/perm-projects.json",
                        "open homs_position_chartstyle").get(1));
    }

    @Test
    public void aChartStylesPersonalStylesOpenInANewTab() {
        assertEquals("opened bos_list of homs_personalstyle \"组织结构图样式-个性化样式列表\"",
                HostScript.run(DATA, "open homs_chartstyle", "select 1001", "do viewdetails").get(2));
    }

    @Test
    public void viewingDetailsWithoutARowOpensNothing() {
        // A size of two means that viewdetails with no row selected adds no output line at all.
        assertEquals(2, HostScript.run(DATA, "open homs_chartstyle", "do viewdetails").size());
    }

    @Test
    public void aCardStyleThatAChartStyleUsesIsNotDeleted() {
        assertEquals("error: 1002 组织卡片二：已被 homs_chartstyle 1004 虚拟组织样式 引用，不能删除。",
                HostScript.run(DATA, "open homs_cardstyle", "select 1002", "do delete").get(2));
    }

    @Test
    public void aCopyOpensTheSelectedStyleAsANewStyleWithItsRows() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle", "select 2101", "click copy",
                "show id number orgentryentity");
        assertEquals("opened homs_cardstyle pk=2101 \"新增卡片样式\" {\"iscopy\":true}", output.get(2));
        // The last three lines answer the show step in field order: the copy's id and its org row
        // id are 0, while the number and the admin org row are carried over from style 2101.
        assertEquals(Arrays.asList("id = 0", "number = CS101",
                "orgentryentity = [{\"id\":0,\"adminorgid\":100002,\"adminorgnumber\":\"02\"}]"),
                output.subList(output.size() - 3, output.size()));
    }
}
