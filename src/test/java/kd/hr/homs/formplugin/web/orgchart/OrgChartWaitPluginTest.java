/*
 * Checks the entry page of the org chart. With one structure project it opens the chart list for
 * that project and closes itself. With two projects it opens a picker, and the pick opens the
 * chart for the chosen project; cancelling the picker closes the entry page too.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class OrgChartWaitPluginTest {

    private static final String DATA = "data examples/orgchart/data.json";
    /**
     * Loaded after the base data to add a second structure project.
     */
    private static final String SECOND = "data examples/orgchart/structures.json";

    @Test
    public void theOnlyStructureProjectOpensTheChartInPlaceOfTheEntryPage() {
        // With only project 1010 the chart list opens right after the entry page, which then
        // closes.
        assertEquals(Arrays.asList("opened homs_orgchartwait",
                "opened bos_list of homs_orgchart {\"showStructProjectType\":\"1010\"}"),
                HostScript.run(DATA, "open homs_orgchartwait").subList(0, 2));
        assertTrue(HostScript.run(DATA, "open homs_orgchartwait").contains("closed homs_orgchartwait"));
    }

    @Test
    public void severalStructureProjectsOpenThePickerWhosePickOpensTheChart() {
        // The picker lists both projects; picking 1020 closes it, returns the chosen row and opens
        // the chart with that primary key.
        assertEquals(Arrays.asList(
                "opened bos_listf7 of haos_structproject \"管理架构\" {\"f7_admin_org_chart\":\"true\"}",
                "list haos_structproject (2): 01 行政组织架构; 02 项目团队架构",
                "closed bos_listf7",
                "returned: [{\"name\":\"项目团队架构\",\"number\":\"02\",\"primaryKeyValue\":1020}]",
                "opened bos_list of homs_orgchart {\"showStructProjectType\":1020}"),
                HostScript.run(DATA, SECOND, "open homs_orgchartwait", "pick 1020").subList(1, 6));
    }

    @Test
    public void cancellingThePickerClosesTheEntryPage() {
        // Closing the picker without a pick closes the picker and then the entry page.
        List<String> output = HostScript.run(DATA, SECOND, "open homs_orgchartwait", "close");
        assertEquals(Arrays.asList("closed bos_listf7", "closed homs_orgchartwait"),
                output.subList(output.size() - 2, output.size()));
    }
}
