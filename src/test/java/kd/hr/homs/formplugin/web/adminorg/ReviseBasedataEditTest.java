/*
 * Checks that opening change scene 1070 puts the form in VIEW status, while opening 2001 prints no
 * status line.
 */
package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.homs.formplugin.web.HostScript;

public class ReviseBasedataEditTest {

    @Test
    public void aPresetRecordOpensReadOnlyAndAnotherStaysEditable() {
        assertEquals(Arrays.asList(
                "opened haos_changescene pk=1070",
                "status haos_changescene: VIEW",
                "opened haos_changescene pk=2001"),
                HostScript.run("data examples/adminorg/history.json", "open haos_changescene pk=1070",
                        "open haos_changescene pk=2001"));
    }
}
