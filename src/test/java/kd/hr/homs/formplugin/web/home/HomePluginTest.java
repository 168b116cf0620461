/*
 * Checks the home page menu. The custom structure node opens the custom structure list with the
 * menu id passed as structTypeId. Another menu node and an unknown node print nothing after the
 * page opens.
 */
package kd.hr.homs.formplugin.web.home;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class HomePluginTest {

    @Test
    public void customStructureMenuOpensItsListWithTheMenuAsStructureType() {
        assertEquals(Arrays.asList(
                "opened homs_home",
                "opened bos_list of haos_customstructproject \"自定义架构\" {\"structTypeId\":\"homs_menu_customstructproject\"}",
                "list haos_customstructproject (0): "),
                HostScript.run("open homs_home", "node homs_menu_customstructproject"));
    }

    @Test
    public void otherMenusAndUnknownNodesOpenNothing() {
        assertEquals(Arrays.asList("opened homs_home"),
                HostScript.run("open homs_home", "node homs_menu_orgdifftemp", "node no_such_menu"));
    }
}
