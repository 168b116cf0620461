/*
 * Checks the colour each org in a chart gets from a chart style's colour rules, covering base
 * data, number, date, text and enum rules and a style without rules.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;
import kd.hr.homs.formplugin.web.neworgchart.Replies;

/** The org colours of a chart by its card style's colour rules, as the chart page asks for them. */
public class ColorSchemaServiceHelperTest {

    /**
     * Holds three orgs. Org 1 is virtual, with type 1040 and an establishment date. Org 2 is a
     * real org with type 1020. Org 3 carries only a head count and a name, with neither an
     * establishment date nor an org type.
     */
    private static final String CHART = "{\"id\":\"1\",\"isvirtualorg\":1,\"showFields\":{\"personcount\":12,"
            + "\"name\":\"华东财务部\",\"establishmentdate\":\"2008-03-01\",\"adminorgtype.id\":1040},\"children\":["
            + "{\"id\":\"2\",\"isvirtualorg\":0,\"showFields\":{\"personcount\":60,\"name\":\"华南公司\","
            + "\"establishmentdate\":\"2012-01-01\",\"adminorgtype.id\":1020}},"
            + "{\"id\":\"3\",\"isvirtualorg\":0,\"showFields\":{\"personcount\":40,\"name\":\"研发部\"}}]}";

    /**
     * Loads the shared chart data plus colors.json, opens the org chart page and sends
     * changeChartStyle with the given id and CHART. The result is the orgColor string of the last
     * customcontrolap reply: an id-to-colour object in which an uncoloured org has no key.
     */
    private static String colours(String chartStyleId) {
        return Replies.last("customcontrolap", HostScript.run("data examples/neworgchart/data.json",
                "data src/test/resources/data/newcardstyle/colors.json", "open homs_orgchart_new",
                "event customcontrolap changeChartStyle {\"chartstyleId\":\"" + chartStyleId + "\",\"chartData\":"
                        + CHART + "}")).getJSONObject("data").getString("orgColor");
    }

    @Test
    public void baseDataRulesColourByTheReferencedId() {
        assertEquals("{\"1\":\"#16B8B1\",\"2\":\"#276FF5\"}", colours("1011"));
    }

    @Test
    public void numberRulesTakeTheFirstMatchingRangeOrComparison() {
        assertEquals("{\"1\":\"#111111\",\"2\":\"#222222\"}", colours("1021"));
    }

    @Test
    public void dateRulesMatchAnInclusiveRangeOfDays() {
        assertEquals("{\"1\":\"#333333\"}", colours("1022"));
    }

    @Test
    public void textRulesMatchBySubstringOrEquality() {
        assertEquals("{\"1\":\"#444444\",\"2\":\"#555555\"}", colours("1023"));
    }

    @Test
    public void enumRulesMatchTheOrgsFlag() {
        assertEquals("{\"1\":\"#666666\"}", colours("1024"));
    }

    @Test
    public void aStyleWithoutColourRulesColoursNothing() {
        // Style 1004 has no colour rules, so the result is an empty object rather than a missing
        // value.
        assertEquals("{}", colours("1004"));
    }
}
