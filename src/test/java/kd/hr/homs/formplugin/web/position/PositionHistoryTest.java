/*
 * Runs scripts of page actions through PositionEntityListTest.run and compares the printed output
 * lines with the lines each page should print. The tests cover the position history list, whose
 * org tree can be filtered to one day, the history list's query panel, the org tree date filter
 * opened on its own, and the sub-position list. Each test either checks a slice of the output,
 * skipping the lines that opening the page prints, or checks one chosen line.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PositionHistoryTest {

    /**
     * Expected list row text for the two versions of POS001. They differ in name, org and the
     * first date, so a listed row shows which version a filter kept.
     */
    private static final String SALES_2022 = "POS001 销售总监 1400000000000002 华东销售部 2022-01-01 00:00:00 2020-01-01 00:00:00";
    private static final String SALES_2021 = "POS001 销售经理 1400000000000012 华东销售科 2020-01-01 00:00:00 2020-01-01 00:00:00";

    private static List<String> run(String... lines) {
        return PositionEntityListTest.run(lines);
    }

    @Test
    public void theTreesDateFilterShowsTheVersionsOfThatDayWithTheOrgAsItWasThen() {
        // Focuses the org node, sets the day in the tree filter and closes the filter by its close
        // tag, then opens the listed version. Only the older version is listed, and the bill opens
        // with historyDate and shows the org that version had (…12), not the current one (…02).
        // subList(5) skips the lines printed before the list is refreshed.
        List<String> output = run("open homs_positionhis", "node 1400000000000002", "click btntreefilter",
                "set searchdate 2021-06-01", "click closetag", "select 1500000000000011", "click billlistap",
                "show name adminorg flexpanelrightcontainer changeinfoflexpanelap");
        assertEquals(Arrays.asList(
                "list homs_positionhis (1): " + SALES_2021,
                "tree: root focused",
                "tree: refreshed",
                "closed homs_orgmdtreefilter",
                "opened homs_positionbill \"岗位 - 销售经理\" {\"historyDate\":\"2021-06-01\",\"historyField\":\"adminorg,parent\","
                        + "\"operationStatus\":\"showHistory\",\"hbss_entitytype_id\":\"1021\",\"hasPositionBill\":\"false\","
                        + "\"position\":\"1500000000000011\"}",
                "anchors anchorcontrolap: baseinfoflexpanelap, jobinfoflexpanelap, dutyinfoflexpanelap, qualflexpanelap, roleflexpanelap",
                "name = 销售经理",
                "adminorg = 1400000000000012 华东销售科",
                "flexpanelrightcontainer: visible=true",
                "changeinfoflexpanelap: visible=false"), output.subList(5, output.size()));
    }

    @Test
    public void theQueryPanelFiltersTheHistoryList() {
        // Setting isleader in the query panel leaves only the 2022 version, so only the last
        // printed list line is checked.
        List<String> output = run("open homs_positionhis", "set isleader 1");
        assertEquals("list homs_positionhis (1): " + SALES_2022, output.get(output.size() - 1));
    }

    @Test
    public void theDateFilterOutsideAListReturnsItsDateAndClosesOnlyByItsCloseTag() {
        assertEquals(Arrays.asList("searchdate = 2021-06-01 00:00:00", "closed homs_orgmdtreefilter"),
                run("open homs_orgmdtreefilter searchdate=2021-06-01", "show searchdate", "close", "set searchdate 2022-01-01",
                        "click closetag").subList(1, 3));
    }

    @Test
    public void subPositionsAreTheCurrentOnesOrThoseOfADay() {
        // Each run is checked at index 1, the first line after opening. With no day the current
        // sub-position is listed, a searchdate in customvariables alone lists nothing, and a
        // historyDate in customPKFilter lists the version under org …12 even though searchdate
        // names a different day. A non-numeric currentObjectPKId gives an empty list.
        String open = "open homs_positionsub currentObjectPKId=1500000000000001";
        assertEquals(Arrays.asList(
                "list homs_positionsub (1): POS002 销售专员 1400000000000002 华东销售部",
                "list homs_positionsub (0): ",
                "list homs_positionsub (1): POS002 销售专员 1400000000000012 华东销售科",
                "list homs_positionsub (0): "),
                Arrays.asList(run(open).get(1),
                        run(open + " customvariables={\"searchdate\":\"2021-06-01\"}").get(1),
                        run(open + " customvariables={\"searchdate\":\"2023-06-01\"} customPKFilter={\"historyDate\":\"2021-06-01\"}").get(1),
                        run("open homs_positionsub currentObjectPKId=abc").get(1)));
    }
}
