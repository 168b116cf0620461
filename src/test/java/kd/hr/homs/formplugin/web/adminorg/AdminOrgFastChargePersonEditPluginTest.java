/*
 * Drives the org top-info page of org 100002 through a scripted host. It checks the initial
 * visibility of edit_leader and change1. Clicking edit_leader opens the charge-person setting, a
 * nested top-info page and a filtered charge-person list. Picking org 100003 through change1 then
 * reopens top-info and the list for that org and updates the title and org name.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class AdminOrgFastChargePersonEditPluginTest {

    @Test
    public void theLeaderSettingShowsTheOrgAndItsChargePersonsAndSwitchesToAPickedOrg() {
        // subList(1, 4) skips the first output line and keeps the three show results.
        List<String> output = HostScript.run(AdminOrgFastPermTreeListPluginTest.DATA,
                "open homs_orgdetailtopinfo customHREntityNumber=homs_adminorgdetail currentObjectPKId=100002",
                "show edit_leader change1 orgname", "click edit_leader", "show edit_leader change1",
                "click change1", "pick 100003", "show orgname");
        assertEquals(Arrays.asList(
                "edit_leader: visible=true",
                "change1: visible=false",
                "orgname = 研发中心"), output.subList(1, 4));
        // Only the prefix before "establishmentdate" is compared, so any fields after it in the
        // parameter JSON do not affect the test.
        assertEquals("opened homs_chargepersonset \"研发中心-部门负责人设置\" {\"adminorg\":\"100002\",",
                output.get(4).substring(0, output.get(4).indexOf("\"establishmentdate\"")));
        // After the click, edit_leader is hidden and change1 is shown, the reverse of the first
        // show.
        assertEquals(Arrays.asList(
                "opened homs_orgdetailtopinfo {\"custom_parent_f7_prop\":\"boid\",\"customHREntityNumber\":"
                        + "\"homs_adminorgdetail\",\"currentObjectPKId\":\"100002\",\"visableChange\":\"false\"}",
                "opened hr_list of hrpi_chargeperson {\"adminorg\":\"100002\"}",
                "list hrpi_chargeperson (1): 研发中心 李四 部门负责人",
                "edit_leader: visible=false",
                "change1: visible=true",
                "opened haos_orgtreelistf7 of haos_adminorgf7 \"行政组织\""), output.subList(5, 11));
        // The line at index 11 is not checked. Picking 100003 closes and reopens top-info with
        // that pk, and the list is reopened filtered by the new adminorg, which has zero rows.
        assertEquals(Arrays.asList(
                "closed haos_orgtreelistf7",
                "returned: [{\"name\":\"市场部\",\"number\":\"D002\",\"primaryKeyValue\":100003}]",
                "closed homs_orgdetailtopinfo",
                "opened homs_orgdetailtopinfo {\"custom_parent_f7_prop\":\"boid\",\"customHREntityNumber\":"
                        + "\"homs_adminorgdetail\",\"currentObjectPKId\":\"100003\",\"visableChange\":\"false\"}",
                "closed hr_list",
                "opened hr_list of hrpi_chargeperson {\"adminorg\":\"100003\"}",
                "list hrpi_chargeperson (0): ",
                "title: 市场部-部门负责人设置",
                "orgname = 市场部"), output.subList(12, 21));
    }
}
