/*
 * Tests the detail page used for fast org maintenance. It checks the page title and cooperation
 * fields, and that the parent-change bill opens while the detail page closes. A disabled org hides
 * both change buttons and the root hides only the parent change. A page whose org was changed from
 * the tree list meanwhile refuses both changes.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgDetailFastEditPluginTest {

    /**
     * Reuses the fast-tree data set so the org ids match the tree-list tests.
     */
    private static final String DATA = AdminOrgFastPermTreeListPluginTest.DATA;

    @Test
    public void theDetailPageOpensTheParentChangeBillAndCloses() {
        assertEquals(Arrays.asList(
                "opened homs_adminorgdetail pk=100002",
                "title: 组织快速维护-研发中心",
                "coopreltyp = [1020 业务协作]",
                "cooporgteam = [9501 质量委员会]",
                "opened homs_orgfastchgparent \"行政组织-研发中心\" {\"orgid\":\"300002\"}",
                "title: 行政组织-研发中心",
                "closed homs_adminorgdetail"),
                HostScript.run(DATA, "open homs_adminorgdetail pk=100002", "show coopreltyp cooporgteam", "do parentchg"));
    }

    @Test
    public void aDisabledOrgHidesTheChangesAndTheRootHidesTheParentChange() {
        // Org 100004 hides both info_chg and parent_chg. The root 100000 keeps info_chg visible
        // but hides parent_chg.
        assertEquals(Arrays.asList(
                "opened homs_adminorgdetail pk=100004",
                "title: 组织快速维护-旧产品部",
                "info_chg: visible=false",
                "parent_chg: visible=false",
                "closed homs_adminorgdetail",
                "opened homs_adminorgdetail pk=100000",
                "title: 组织快速维护-环球集团",
                "info_chg: visible=true",
                "parent_chg: visible=false"),
                HostScript.run(DATA, "open homs_adminorgdetail pk=100004", "show info_chg parent_chg", "close",
                        "open homs_adminorgdetail pk=100000", "show info_chg parent_chg"));
    }

    @Test
    public void aPageWhoseOrgChangedMeanwhileRefusesBothChanges() {
        // The detail page of 100008 is opened first, then the tree list renames that org and
        // saves. The parentchg and infochg run after that each give the same stale-data tip, read
        // at indices 12 and 13.
        assertEquals(Arrays.asList(
                "tip: “人力资源部”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。",
                "tip: “人力资源部”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。"),
                HostScript.run(DATA, "open homs_adminorgdetail pk=100008", "open homs_fastorgtreelist", "select 100008",
                        "do infochg", "set name 人力资源部", "do save_donothing", "answer Yes", "close",
                        "do parentchg", "do infochg").subList(12, 14));
    }
}
