/*
 * Checks the org count card on the fast home page: the number it shows, what clicking that number
 * opens, how permission data narrows the count, and that refreshing counts again. Each test
 * scripts the host and compares the printed lines in order.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminorgFastHomePagePluginTest {

    /**
     * Org history data loaded as the first script line of every test here.
     */
    private static final String DATA = "data examples/adminorg/history.json";

    @Test
    public void theCardCountsTheEnabledOrgsAndItsNumberOpensTheOrgList() {
        // Only the first three printed lines are compared, so anything printed after the org list
        // opens does not affect this test.
        assertEquals(Arrays.asList(
                "opened homs_adminorgfastcard",
                "select_number: visible=true text=3",
                "opened haos_adminorglist of haos_adminorgdetail"),
                HostScript.run(DATA, "open homs_adminorgfastcard", "show select_number", "click select_number")
                        .subList(0, 3));
    }

    @Test
    public void theCountKeepsToThePermittedOrgsAndIsZeroWithoutQueryPermission() {
        // With department-only permission data the count drops from 3 to 1.
        assertEquals(Arrays.asList("opened homs_adminorgfastcard", "select_number: visible=true text=1"),
                HostScript.run(DATA, "data src/test/resources/data/adminorg/perm-dept.json",
                        "open homs_adminorgfastcard", "show select_number"));
        // Without any permitted items the card is still visible, but it shows 0.
        assertEquals(Arrays.asList("opened homs_adminorgfastcard", "select_number: visible=true text=0"),
                HostScript.run(DATA, "data src/test/resources/data/adminorg/perm-noitems.json",
                        "open homs_adminorgfastcard", "show select_number"));
    }

    @Test
    public void refreshCountsAgain() {
        // Loading the no-items data changes nothing until vectorap_update is clicked. The second
        // show then reads 0, which proves the count was taken again.
        assertEquals(Arrays.asList("opened homs_adminorgfastcard", "select_number: visible=true text=3",
                "select_number: visible=true text=0"),
                HostScript.run(DATA, "open homs_adminorgfastcard", "show select_number",
                        "data src/test/resources/data/adminorg/perm-noitems.json", "click vectorap_update",
                        "show select_number"));
    }
}
