/*
 * Checks the card style list page. It covers which styles are listed with and without the new
 * chart switched on, how the owning-org permission narrows the list, and that enable and audit
 * from the list write chart style rows.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import static kd.hr.homs.formplugin.web.newcardstyle.NewCardStylePluginTest.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class NewCardStyleListPluginTest {

    @Test
    public void theListShowsOldAndCommonStylesUntilTheNewChartIsOnThenNewAndCommon() {
        assertEquals("list homs_cardstyle_new (2): CSN011 标准卡片 2 1; CS012 旧版卡片 0 1",
                HostScript.run(DATA, "open homs_cardstyle_new").get(1));
        assertEquals("list homs_cardstyle_new (2): CSN011 标准卡片 2 1; CSN013 华东卡片 1 1",
                HostScript.run(DATA, "data src/test/resources/data/newcardstyle/newchart.json", "open homs_cardstyle_new")
                        .get(1));
    }

    @Test
    public void theOwningOrgPermissionNarrowsTheList() {
        assertEquals("list homs_cardstyle_new (1): CSN013 华东卡片 1 1", HostScript.run(DATA,
                "data src/test/resources/data/newcardstyle/newchart.json", "data examples/newcardstyle/eastperm.json",
                "open homs_cardstyle_new").get(1));
    }

    @Test
    public void enablingAndAuditingFromTheListSyncChartStyles() {
        List<String> output = HostScript.run(DATA, "open homs_cardstyle_new", "select 1013", "do enable",
                "select 1011", "do audit", "store homs_chartstyle");
        // Three chart style rows are stored, and the last is for the enabled style 1013, named
        // 华东卡片.
        assertEquals(3, output.stream().filter(line -> line.startsWith("homs_chartstyle ")).count());
        assertTrue(output.get(output.size() - 1).contains("\"name\":\"华东卡片\""));
    }
}
