/*
 * Checks the org operate task list and the wizard that each task opens. Clicking a listed task
 * opens a five-step wizard whose step states, current step and description follow the task's
 * status. A failed task opens its error page, and a running task is polled so newly loaded
 * progress data shows up. A terminated task turns the wizard red and hides its images, and
 * permission data limits which tasks are listed.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class OrgOperateTaskListPluginTest {

    private static final String DATA = "data examples/adminorg/history.json";

    @Test
    public void aFailedTaskOpensItsWizardAndItsErrorMessage() {
        // Task 500003 failed at its second step. The wizard marks step two as error with current
        // 1, the description reads failed, and do open_error opens the error form for the same id.
        assertEquals(Arrays.asList(
                "opened bos_list of homs_orgoperatetask",
                "list homs_orgoperatetask (4): 市场部 停用 2024-05-03 14:15:00 3; "
                        + "环球科技有限公司 信息变更 2024-05-02 09:30:00 2; 研发中心 调整上级 2024-05-01 10:00:00 1; "
                        + "环球科技有限公司 调整上级 2024-04-28 16:00:00 6",
                "opened homs_orgoperatewizard \"市场部-停用\" {\"id\":\"500003\"}",
                "wizard wizardap: 第一步=finish, 第二步=error, 第三步=wait, 第四步=wait, 第五步=wait; current 1 error",
                "operate_description: visible=true text=处理失败",
                "opened homs_orgoperateerror {\"id\":\"500003\"}",
                "error = “市场部”下存在在职人员，不能停用。"),
                HostScript.run(DATA, "open homs_orgoperatetask", "select 500003", "click billlistap",
                        "show operate_description", "do open_error", "show error"));
    }

    @Test
    public void theWizardPollsTheTaskEveryTwoSeconds() {
        // Progress data loaded mid-run reaches the page only by polling. After one second the
        // description is unchanged, and after the second all five steps are finished, which
        // matches a two-second period.
        List<String> output = HostScript.run(DATA, "open homs_orgoperatetask", "select 500001", "click billlistap",
                "show operate_description", "data examples/adminorg/progress.json", "wait 1",
                "show operate_description", "wait 1", "show operate_description");
        // subList(3) skips the opened list, the list line and the opened wizard.
        assertEquals(Arrays.asList(
                "wizard wizardap: 第一步=finish, 第二步=finish, 第三步=process, 第四步=wait, 第五步=wait; current 2 process",
                "operate_description: visible=true text=处理中，请稍等。",
                "operate_description: visible=true text=处理中，请稍等。",
                "wizard wizardap: 第一步=finish, 第二步=finish, 第三步=finish, 第四步=finish, 第五步=finish; "
                        + "current 4 finish",
                "operate_description: visible=true text=处理完成"), output.subList(3, output.size()));
    }

    @Test
    public void aTerminatedTaskIsShownInRedWithoutImages() {
        List<String> output = HostScript.run(DATA, "open homs_orgoperatetask", "select 500004", "click billlistap",
                "show operate_description wizardap image_ing image_success");
        // Index 4 also skips the wizard's step line, leaving only the four shown controls.
        assertEquals(Arrays.asList("operate_description: visible=true text=处理终止", "wizardap: visible=true fc=#fb2323",
                "image_ing: visible=false", "image_success: visible=false"), output.subList(4, output.size()));
    }

    @Test
    public void theListShowsOnlyTasksOfPermittedAdminOrgs() {
        // Department-only permission data leaves the single task of that department.
        assertTrue(HostScript.run(DATA, "data src/test/resources/data/adminorg/perm-dept.json",
                "open homs_orgoperatetask").contains("list homs_orgoperatetask (1): 研发中心 调整上级 2024-05-01 10:00:00 1"));
        // With no permitted orgs the list line is still printed, with a count of 0.
        assertTrue(HostScript.run(DATA, "data src/test/resources/data/adminorg/perm-noorgs.json",
                "open homs_orgoperatetask").contains("list homs_orgoperatetask (0): "));
    }
}
