/*
 * Drives the card style's colour-scheme dialog through scripted host steps and checks what it
 * shows and what it hands back. Every test goes through dialog. Dialog opens card style 1013 for
 * editing, clicks advconbaritemap to open the dialog and then runs the test's own steps. The line
 * indexes asserted below therefore count from that shared prefix.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import static kd.hr.homs.formplugin.web.newcardstyle.NewCardStylePluginTest.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;
import kd.hr.homs.formplugin.web.neworgchart.Replies;

public class ColorSchemaPluginTest {

    /**
     * Sets the rule condition to one clause, type.haos_adminorgtype.id in ["1040"]. The tests that
     * expect a returned row need it, since OK without a condition only yields the empty-condition
     * tip.
     */
    private static final String CONDITION = "set ruleconditionap {\"conditionList\":[{\"param\":\"type.haos_adminorgtype.id\","
            + "\"operator\":\"in\",\"value\":[\"1040\"]}]}";

    private static List<String> dialog(String... steps) {
        List<String> lines = Arrays.asList(DATA, "open homs_cardstyle_new pk=1013", "do modify", "click advconbaritemap");
        String[] all = new String[lines.size() + steps.length];
        lines.toArray(all);
        // List.toArray writes a null just past the copied prefix when the array is longer than the
        // list, so the steps must be copied in after it. With four prefix lines and four steps,
        // all has eight slots and the steps fill slots 4 to 7.
        System.arraycopy(steps, 0, all, lines.size(), steps.length);
        return Replies.lines(HostScript.run(all));
    }

    @Test
    public void okReturnsTheNewPolicyAndItsColourToANewRow() {
        List<String> output = dialog("click colorlabelap3", CONDITION, "click btnok", "do save");
        assertEquals("opened homs_colorschema {\"colordimension\":\"1\"}", output.get(1));
        // Clicking preset label 3 is what puts #1ba854 into the returned row.
        assertTrue(output.get(3), output.get(3).startsWith("returned: {\"color\":\"#1ba854\",\"rule\":"));
        // The save after the row came back still ends with the empty-condition tip, and the test
        // pins that line.
        assertEquals("tip: 配色方案条件值不能为空，请填写。", output.get(4));
    }

    @Test
    public void anEmptyCustomColourFallsBackToTheDefaultColour() {
        List<String> output = dialog("set customcolorcheckbox true", CONDITION, "click btnok");
        assertTrue(output.get(3), output.get(3).startsWith("returned: {\"color\":\"#276ff5\",\"rule\":"));
    }

    @Test
    public void aPartlyTypedCustomColourFallsBackToTheDefaultColour() {
        // A partly typed value such as 1f is not taken as a colour, so OK returns #276ff5 just as
        // with no input.
        List<String> output = dialog("set customcolorcheckbox true", "set coloruserinput 1f", CONDITION, "click btnok");
        assertTrue(output.get(3), output.get(3).startsWith("returned: {\"color\":\"#276ff5\",\"rule\":"));
    }

    @Test
    public void okWithoutAConditionIsRefused() {
        assertEquals("tip: 配色方案条件值不能为空，请填写。", dialog("click btnok").get(2));
    }

    @Test
    public void aBadFirstCustomColourRevertsToTheEmptyInput() {
        List<String> output = dialog("set customcolorcheckbox true", "set coloruserinput zz", "show coloruserinput colorlabelap200");
        // The rejected zz leaves the input empty, and the preview label's background is a bare #.
        assertEquals(Arrays.asList("coloruserinput = ", "colorlabelap200: visible=true bc=#"), output.subList(2, 4));
    }

    @Test
    public void presetColoursAreIgnoredWhileACustomColourIsTypedAndBadInputReverts() {
        // The bad 12345g reverts to the last good 1ba854, and clicking preset 2 while the custom
        // box is ticked leaves the preview on that typed colour.
        List<String> output = dialog("click colorlabelap5", "show colorlabelap200", "set customcolorcheckbox true",
                "set coloruserinput 1ba854", "set coloruserinput 12345g", "show coloruserinput", "click colorlabelap2",
                "show colorlabelap200");
        assertEquals(Arrays.asList("colorlabelap200: visible=true bc=#e65e67", "coloruserinput = 1ba854",
                "colorlabelap200: visible=true bc=#1ba854"), output.subList(2, 5));
    }
}
