/*
 * Tests the fast org tree list on the shared data set DATA. It covers the first tree and list, the
 * filter put on the belongcompany F7, the disabled-org filter dialog, and a search that loads and
 * focuses a deep node. It also checks the parent column limited for a user with some orgs, and a
 * saved org whose parent branch was not yet in the tree.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminOrgFastPermTreeListPluginTest {

    /**
     * The first script line of every admin-org test here that reuses this data set, so their org
     * ids agree.
     */
    static final String DATA = "data examples/adminorg/fast.json";

    @Test
    public void theTreeListShowsTheStructureItsFiltersAndFindsANode() {
        // Searching "测试" adds the whole branch down to the match to the tree, focuses node 100005,
        // and narrows the list to that single row.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_fastorgtreelist",
                "tree: 100000 环球集团 [100001 环球科技有限公司, 100007 华南分公司]",
                "list homs_fastorgtreelist (3): G001 环球集团 null 集团 1; C001 环球科技有限公司 环球集团 公司 1; "
                        + "C002 华南分公司 环球集团 公司 1",
                "f7 belongcompany.name filters: [adminorgtype.adminorgtypestd.id in [1010, 1020]]",
                "opened homs_orgtreefiter \"显示禁用\"",
                "closed homs_orgtreefiter",
                "tree: added 100002 研发中心, 100003 市场部, 100006 物流部, 100008 人事部, 100011 行政部, 100012 财务部, "
                        + "100013 客服部, 100005 测试组",
                "tree: focus 100005 测试组",
                "list homs_fastorgtreelist (1): D004 测试组 研发中心 部门 1"),
                HostScript.run(DATA, "open homs_fastorgtreelist", "f7 belongcompany.name", "click btntreefilter",
                        "close", "search 测试"));
    }

    @Test
    public void theParentColumnOfAUserWithSomeOrgsIsLimitedToTheirStructure() {
        // The permission data file is loaded after DATA. Index 3 is the F7 filter line, with an
        // empty id list or'ed with the structure long-number condition.
        assertEquals("f7 parentorg.name filters: [id in [] or (structlongnumber = 0001!0002!0003) "
                + "and (iscurrentversion = 1)]",
                HostScript.run(DATA, "data src/test/resources/data/adminorg/fast-perm.json", "open homs_fastorgtreelist",
                        "f7 parentorg.name").get(3));
    }

    @Test
    public void anOrgAddedUnderANodeNotYetLoadedBringsItsBranchIntoTheTree() {
        // Node 100001 is clicked without expanding it, so the branch holding parent 300005 is not
        // yet loaded when the new org is saved.
        List<String> output = HostScript.run(DATA, "open homs_fastorgtreelist", "node 100001", "do addnew",
                "set parentorg 300005", "set adminorgtype 1040", "set name 自动化组", "do save");
        // Checks the three lines after the save line of the new record. If that line were missing,
        // indexOf would give -1, the slice would start at 0, and the comparison would fail.
        assertEquals(Arrays.asList(
                "tree: added 100002 研发中心, 100003 市场部, 100006 物流部, 100008 人事部, 100011 行政部, 100012 财务部, "
                        + "100013 客服部, 100005 测试组",
                "tree: focus 100005 测试组",
                "list homs_fastorgtreelist (2): D004 测试组 研发中心 部门 1; ORG0002 自动化组 测试组 部门 1"),
                output.subList(output.indexOf("saved haos_adminorgdetail 2000000000000000006") + 1,
                        output.indexOf("saved haos_adminorgdetail 2000000000000000006") + 4));
    }
}
