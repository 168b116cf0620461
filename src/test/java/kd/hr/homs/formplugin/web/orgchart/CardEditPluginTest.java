/*
 * Checks the card edit form opened with a needShowFields map: fields the map supplies take its
 * values (sname reads simplename, and 否 shows as false), while fields absent from the map, such as
 * number and city_name, are hidden. savecard returns the whole map in the chart's own forms: the
 * flag as 是 and the avatar path prefixed with /image/.
 */
package kd.hr.homs.formplugin.web.orgchart;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class CardEditPluginTest {

    private static final String OPEN = "open homs_cardedit status=EDIT needShowFields={\"id\":\"100001\","
            + "\"name\":\"研发部\",\"simplename\":\"研发\",\"personavtor\":\"avatar/1.png\",\"isvirtualorg\":\"否\"}";

    @Test
    public void passedFieldsAreShownAndTheOthersHidden() {
        assertEquals(Arrays.asList("name = 研发部", "sname = 研发", "isvirtualorg = false", "number: visible=false",
                "city_name: visible=false"),
                HostScript.run(OPEN, "show name sname isvirtualorg number city_name").subList(1, 6));
    }

    @Test
    public void savecardReturnsTheEditedValuesInTheFormsTheChartSent() {
        assertEquals("returned: {\"personavtor\":\"/image/avatar/1.png\",\"name\":\"研发部\",\"simplename\":\"研发中心\","
                + "\"id\":\"100001\",\"isvirtualorg\":\"是\"}",
                HostScript.run(OPEN, "set sname 研发中心", "set isvirtualorg true", "do savecard", "close").get(2));
    }
}
