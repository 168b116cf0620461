/*
 * Tests the new-position path that starts from the position list's org tree. "do new" either opens
 * the template dialog or opens the bill straight away, depending on the org and the loaded
 * parameter data. The tests then check what the template fills in or locks, the filters of the F7
 * pickers, the permission and missing-org errors, saving without a name, numbers drawn from a code
 * rule, the level range dialog, and how city, country and workplace are linked. The helper drops
 * the "anchors" lines so that the index-based slices do not depend on them.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class PositionNewTest {

    /**
     * Data line that loads a parameter set in which the template field is not required
     * (mustinput=false in the dialog).
     */
    private static final String OPTIONAL = "data src/test/resources/data/position/template-optional.json";

    private static List<String> run(String... lines) {
        // Anchor lines vary with the page layout and are not under test, so they are removed
        // before any index is taken.
        return PositionEntityListTest.run(lines).stream().filter(line -> !line.startsWith("anchors"))
                .collect(Collectors.toList());
    }

    @Test
    public void newFromTheTreeOpensTheTemplateDialogInTheScopeOfTheOrgsParameters() {
        // The dialog opens with the org id, and the template F7 is limited to ids 5001 and 5002.
        // Confirming opens the bill with the template and org as parameters and closes the dialog.
        // The bill is then filled from template 5001: job 6102 is editable, while jobscm and
        // joblevelrange are locked. billno and number come out as GW0001 and GW0003. subList(3)
        // skips the lines printed while opening the list.
        List<String> output = run("open homs_position", "node 1400000000000002", "do new", "show adminorg @positiontpl",
                "f7 positiontpl", "close", "set positiontpl 5001", "do donothing_comfirm",
                "show positiontpl @positiontpl billno number isleader job @job @jobscm joblevelrange @joblevelrange orgdesignbu city workplace");
        assertEquals(Arrays.asList(
                "opened homs_addpositiondialog {\"orgId\":1400000000000002}",
                "adminorg = 1400000000000002 华东销售部",
                "positiontpl: visible=true enable=true mustinput=true",
                "f7 positiontpl filters: [id in [5001, 5002]]",
                "opened bos_listf7 of hbpm_positiontpl",
                "list hbpm_positiontpl (2): TPL01 销售岗位模板; TPL02 通用岗位模板",
                "closed bos_listf7",
                "opened homs_positionbill \"新增岗位\" {\"operationStatus\":\"new\",\"hbss_entitytype_id\":\"1021\","
                        + "\"positiontpl\":\"5001\",\"adminorg\":\"1400000000000002\"}",
                "closed homs_addpositiondialog",
                "positiontpl = 5001 销售岗位模板",
                "positiontpl: visible=true mustinput=true",
                "billno = GW0001",
                "number = GW0003",
                "isleader = null",
                "job = 6102 销售",
                "job: visible=true enable=true",
                "jobscm: visible=true enable=false",
                "joblevelrange = P3-P5",
                "joblevelrange: visible=true enable=false",
                "orgdesignbu = 100002 华东分公司",
                "city = 2002 杭州",
                "workplace = 3002 杭州办公室"), output.subList(3, output.size()));
    }

    @Test
    public void outsideTheScopeTheBillOpensWithoutTemplateAndTheFirstPositionLeads() {
        // For org …04 no dialog opens: the bill opens with radiogroupfield "2", the template field
        // is hidden and not required, and isleader is preset to 1. For org …03 the list is empty,
        // and the bill opens with radiogroupfield "3" and without an adminorg parameter, so
        // adminorg stays null.
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "show adminorg @positiontpl isleader",
                "close", "node 1400000000000003", "do new", "show adminorg");
        assertEquals(Arrays.asList(
                "opened homs_positionbill \"新增岗位\" {\"operationStatus\":\"new\",\"radiogroupfield\":\"2\",\"hbss_entitytype_id\":\"1021\","
                        + "\"adminorg\":\"1400000000000004\"}",
                "adminorg = 1400000000000004 华东研发部",
                "positiontpl: visible=false mustinput=false",
                "isleader = 1",
                "closed homs_positionbill",
                "list homs_position (0): ",
                "opened homs_positionbill \"新增岗位\" {\"operationStatus\":\"new\",\"radiogroupfield\":\"3\",\"hbss_entitytype_id\":\"1021\"}",
                "adminorg = null"), output.subList(3, output.size()));
    }

    @Test
    public void anOptionalTemplateStillOpensTheDialogAndAnOrgWithoutParametersHasNone() {
        // With OPTIONAL loaded, org …04 still gets the dialog, but with the template not required.
        // Switching the dialog's org to …09 disables the template. The bill then opens without a
        // positiontpl parameter and with the template hidden.
        List<String> output = run(OPTIONAL, "open homs_position", "node 1400000000000004", "do new", "show @positiontpl",
                "set adminorg 1400000000000009", "show @positiontpl", "do donothing_comfirm", "show adminorg @positiontpl");
        assertEquals(Arrays.asList(
                "opened homs_addpositiondialog {\"orgId\":1400000000000004}",
                "positiontpl: visible=true enable=true mustinput=false",
                "positiontpl: visible=true enable=false mustinput=false",
                "opened homs_positionbill \"新增岗位\" {\"operationStatus\":\"new\",\"hbss_entitytype_id\":\"1021\",\"adminorg\":\"1400000000000009\"}",
                "closed homs_addpositiondialog",
                "adminorg = 1400000000000009 新设部门",
                "positiontpl: visible=false mustinput=false"), output.subList(3, output.size()));
    }

    @Test
    public void aLockedTemplateDisablesItsFieldsAndAClearedOneFreesThem() {
        // Template 5002 raises the tip, yet the dialog still closes and the bill opens. That
        // template locks job and level range, fills job 6101 and leaves orgdesignbu null. Setting
        // the template to an empty value clears job and makes it editable again.
        List<String> output = run("open homs_position", "node 1400000000000002", "do new", "set positiontpl 5002",
                "do donothing_comfirm", "show @job @joblevelrange orgdesignbu job", "set positiontpl \"\"", "show job @job");
        assertEquals(Arrays.asList(
                "tip: 职位体系管理组织为空或者没有岗位模板对应的职位体系管理组织的权限。",
                "closed homs_addpositiondialog",
                "job: visible=true enable=false",
                "joblevelrange: visible=true enable=false",
                "orgdesignbu = null",
                "job = 6101 销售管理",
                "job = null",
                "job: visible=true enable=true"), output.subList(5, output.size()));
    }

    @Test
    public void theOrgPickersOfTheDialogAndTheBillOfferTheOrgsOfThePermittedUnits() {
        // With the perm-east data, the adminorg F7 of the dialog (filter line at index 4, list at
        // index 6) and the one of the bill (the last three lines minus the "opened" line) have the
        // same filter, org in [100002], and offer the same two orgs.
        List<String> output = run("data src/test/resources/data/position/perm-east.json", "open homs_position",
                "node 1400000000000002", "do new", "f7 adminorg", "close", "do donothing_comfirm", "f7 adminorg");
        String offered = "list haos_adminorghr (2): H001 华东销售部; H002 华东研发部";
        assertEquals(Arrays.asList("f7 adminorg filters: [org in [100002]]", offered),
                Arrays.asList(output.get(4), output.get(6)));
        assertEquals(Arrays.asList("f7 adminorg filters: [org in [100002]]", offered),
                output.subList(output.size() - 3, output.size()).stream().filter(line -> !line.startsWith("opened"))
                        .collect(Collectors.toList()));
    }

    @Test
    public void newNeedsAnOrgThatExistsAndThatTheUserMaySee() {
        // Run through HostScript.run directly instead of the helper, "do new" with no node gives
        // the create-an-org-first error at index 2. With perm-adminorg loaded, a node the user may
        // not view ends in the no-view-permission error.
        assertEquals("error: 请先创建行政组织。", HostScript.run("open homs_position", "do new").get(2));
        List<String> output = run("data src/test/resources/data/position/perm-adminorg.json", "open homs_position",
                "node 1400000000000002", "do new");
        assertEquals("error: 没有当前行政组织的查看权限，请先授权。", output.get(output.size() - 1));
    }

    @Test
    public void aNewPositionIsNotSavedWithoutAName() {
        // The missing-name error is seven lines from the end; the six lines after it are the store
        // dump. That dump holds six hbpm_positionhr rows, and the assertion pins that count.
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "set bsed 2025-01-01",
                "do save", "store hbpm_positionhr");
        assertEquals("error: 请填写“岗位名称”。", output.get(output.size() - 7));
        assertEquals(6, output.stream().filter(line -> line.startsWith("hbpm_positionhr")).count());
    }

    @Test
    public void theNumberComesFromTheCodeRuleAndGoesBackWhenTheBillClosesOrTheOrgChanges() {
        // With the short code rule, the kept lines in order are: the first bill's number GW3, the
        // same number after its org changes, then the next bill's billno GW3 and number GW5, then
        // two "serial used up" errors, and finally a bill whose number is null.
        String[] lines = {"data src/test/resources/data/position/coderule-short.json", "open homs_position",
            "node 1400000000000004", "do new", "show number", "set adminorg 1400000000000001", "show number", "close",
            "do new", "show billno number", "close", "do new", "close", "do new", "close", "do new", "show number"};
        // Keeps only the number, billno and error lines, in output order, so the sequence can be
        // compared whole.
        List<String> output = run(lines).stream().filter(line -> line.startsWith("number") || line.startsWith("billno")
                || line.startsWith("error")).collect(Collectors.toList());
        assertEquals(Arrays.asList("number = GW3", "number = GW3", "billno = GW3", "number = GW5",
                "error: 编码规则的流水号已用完。", "error: 编码规则的流水号已用完。", "number = null"), output);
    }

    @Test
    public void theLevelRangeDialogFillsTheLowAndHighLevels() {
        // Before a job is chosen, the range dialog opens with jobscm "0". OK returns low 6201 and
        // high 6203, which fill both levels and the range text P3-P7. The job F7 has no filter.
        // Once job 6101 is set, the low-level F7 is filtered by jobscm 6001. subList(4, 15) covers
        // just these eleven lines.
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "click joblevelrange",
                "set lowjoblevel 6201", "set highjoblevel 6203", "click btnok", "show lowjoblevel highjoblevel joblevelrange",
                "f7 job", "close", "set job 6101", "f7 lowjoblevel");
        assertEquals(Arrays.asList(
                "opened hbpm_joblevelgraderange {\"range\":\"joblevelrange\",\"jobscm\":\"0\"}",
                "closed hbpm_joblevelgraderange",
                "returned: {\"high\":6203,\"low\":6201}",
                "lowjoblevel = 6201 P3",
                "highjoblevel = 6203 P7",
                "joblevelrange = P3-P7",
                "f7 job filters: []",
                "opened bos_listf7 of hbjm_jobhr \"职位\"",
                "list hbjm_jobhr (2): JOB01 销售管理; JOB02 销售",
                "closed bos_listf7",
                "f7 lowjoblevel filters: [jobscm = 6001]"), output.subList(4, 15));
    }

    @Test
    public void theCityBringsItsCountryAndWorkPlaceAndTheParentPickerOffersPositionsInEffect() {
        // City 2001 fills country 1001 and workplace 3001. Later, city 2002 replaces the workplace
        // with 3002. The city F7 is filtered by the chosen country, and the parent F7 by
        // datastatus != 0.
        List<String> output = run("open homs_position", "node 1400000000000004", "do new", "set city 2001",
                "show countryregion workplace", "set countryregion 1001", "set city 2002", "show workplace",
                "f7 city", "close", "f7 parent");
        assertEquals(Arrays.asList(
                "countryregion = 1001 中国",
                "workplace = 3001 上海办公室",
                "workplace = 3002 杭州办公室",
                "f7 city filters: [country.id = 1001]",
                "opened bos_listf7 of bd_admindivision",
                "list bd_admindivision (2): SH 上海; HZ 杭州",
                "closed bos_listf7",
                "f7 parent filters: [datastatus != 0]",
                "opened bos_listf7 of hbpm_positionhr \"上级岗位\"",
                "list hbpm_positionhr (2): POS001 销售总监; POS002 销售专员"),
                output.subList(4, output.size()));
    }
}
