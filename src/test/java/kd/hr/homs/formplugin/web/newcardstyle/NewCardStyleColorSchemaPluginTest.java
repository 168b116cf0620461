/*
 * Exercises the colour-scheme control embedded in the card style form. It checks what the control
 * receives on open and how its addRule, saveRule, openF7, deleteRule and changeDimension events
 * shape the rules the save writes. Each test sends events to colorschemacontrolap and reads its
 * replies in order, so every asserted index depends on each reply the earlier steps produce.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import static kd.hr.homs.formplugin.web.newcardstyle.NewCardStylePluginTest.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.formplugin.web.HostScript;
import kd.hr.homs.formplugin.web.neworgchart.Replies;

public class NewCardStyleColorSchemaPluginTest {

    private static final String CC = "colorschemacontrolap";
    private static final String OPEN = "open homs_cardstyle_new pk=1013";
    /**
     * Switches the control to dimension 1120, whose values 1020 and 1040 are named by the
     * keyValMap the control receives.
     */
    private static final String TYPES = "event colorschemacontrolap changeDimension {\"dimensionId\":\"1120\"}";

    /**
     * Builds a saveRule event for a rule with one condition. The values argument goes in unquoted,
     * so callers must pass a JSON array literal. For example, rule(0, "#276FF5", "1120", "in",
     * "[\"1020\"]") yields saveRule
     * {"index":0,"color":"#276FF5","conditions":[{"dimensionId":"1120","compare":"in","values":["1020"]}]}.
     */
    private static String rule(int index, String color, String dimension, String compare, String values) {
        return "event colorschemacontrolap saveRule {\"index\":" + index + ",\"color\":\"" + color + "\",\"conditions\":"
                + "[{\"dimensionId\":\"" + dimension + "\",\"compare\":\"" + compare + "\",\"values\":" + values + "}]}";
    }

    @Test
    public void theControlGetsTheDimensionsAndTheStoredRules() {
        // Style 1011 is opened without do modify, and the reply's edit flag is false.
        JSONObject data = Replies.all(CC, HostScript.run(DATA, "open homs_cardstyle_new pk=1011")).get(0)
                .getJSONObject("data");
        assertEquals("1120", data.getString("dimensionId"));
        assertEquals(JSON.parse("{\"1020\":\"公司\",\"1040\":\"部门\"}"), data.getJSONObject("keyValMap"));
        // Eight dimensions are offered; the last, at index 7, is an enum with two options keyed 1
        // and 0.
        assertEquals(8, data.getJSONArray("dimensions").size());
        assertEquals(JSON.parse("[{\"key\":\"1\",\"value\":\"是\"},{\"key\":\"0\",\"value\":\"否\"}]"),
                data.getJSONArray("dimensions").getJSONObject(7).getJSONArray("enums"));
        assertEquals(false, data.getBooleanValue("edit"));
    }

    @Test
    public void rulesAreAddedSavedPickedAndDeleted() {
        List<String> output = HostScript.run(DATA, OPEN, "do modify", TYPES, "event colorschemacontrolap addRule",
                rule(0, "#276FF5", "1120", "in", "[\"1020\"]"), "event colorschemacontrolap openF7 {\"index\":1}",
                "pick 1040", "event colorschemacontrolap deleteRule {\"index\":0}", "do save", "store homs_cardstyle_new");
        List<JSONObject> replies = Replies.all(CC, output);
        // The third reply answers addRule with a fresh rule: the default colour #276FF5, index 0,
        // compare in and no values.
        JSONObject defaultRule = replies.get(2).getJSONObject("data");
        assertEquals("#276FF5 0 in []", defaultRule.getString("color") + " " + defaultRule.getString("index") + " "
                + defaultRule.getJSONArray("conditions").getJSONObject(0).getString("compare") + " "
                + defaultRule.getJSONArray("conditions").getJSONObject(0).getString("values"));
        // The sixth reply answers the F7 pick for rule 1 with the picked value 1040 and its name.
        assertEquals(JSON.parse("[{\"key\":\"1040\",\"value\":\"部门\"}]"), replies.get(5).getJSONArray("data"));
        String saved = output.stream().filter(line -> line.startsWith("homs_cardstyle_new 1013 ")).findFirst().get();
        // After rule 0 is deleted, a single rule is saved with id 0, and its condition list is
        // held as a JSON string in conditions_tag. The escaped quotes in the expected text belong
        // to that nested string.
        assertTrue(saved, saved.contains("\"colorschemaentry\":[{\"id\":0,\"colorcode\":\"#276FF5\",\"conditions_tag\":"
                + "\"[{\\\"compare\\\":\\\"in\\\",\\\"dimensionId\\\":\\\"1120\\\",\\\"values\\\":[\\\"1040\\\"]}]\"}]"));
        assertTrue(saved.contains("\"colorschemadimension\":1120"));
    }

    @Test
    public void aRepeatedRuleOrAReversedRangeIsRefusedWithTheStoredRule() {
        List<String> output = HostScript.run(DATA, OPEN, "do modify", TYPES, "event colorschemacontrolap addRule",
                rule(0, "#276FF5", "1120", "in", "[\"1020\"]"), rule(1, "#16B8B1", "1120", "in", "[\"1020\"]"),
                "event colorschemacontrolap changeDimension {\"dimensionId\":\"1070\"}",
                rule(0, "#FF991C", "1070", "between", "[\"50\",\"10\"]"));
        List<JSONObject> replies = Replies.all(CC, output);
        // The sixth reply refuses the second identical rule with the repeated-rule error, and its
        // data holds a rule with empty values.
        assertEquals("已存在相同规则 []", replies.get(5).getString("error") + " " + replies.get(5).getJSONObject("data")
                .getJSONArray("conditions").getJSONObject(0).getString("values"));
        // A between range running from 50 down to 10 is refused with the wrong-condition error,
        // and the reply still holds the between condition.
        assertEquals("规则条件值设置不正确。 between", replies.get(7).getString("error") + " "
                + replies.get(7).getJSONObject("data").getJSONArray("conditions").getJSONObject(0).getString("compare"));
    }

    @Test
    public void saveRefusesRulesWithoutValuesOrRepeated() {
        // Saving right after switching the dimension, with no rule values entered, ends with the
        // empty-condition tip.
        List<String> empty = HostScript.run(DATA, OPEN, "do modify", TYPES, "do save");
        assertEquals("tip: 配色方案条件值不能为空，请填写。", empty.get(empty.size() - 1));
        // repeated.json supplies style 1031, whose stored rules already repeat, so the save is
        // refused without any edit.
        List<String> repeated = HostScript.run(DATA, "data src/test/resources/data/newcardstyle/repeated.json",
                "open homs_cardstyle_new pk=1031", "do modify", "do save");
        assertEquals("tip: 配色方案存在相同规则，请保留1条。", repeated.get(repeated.size() - 1));
    }
}
