package kd.hr.homs.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PresetRecordsTest {

    /** The app's preset records are in the store although the data file holds none of them. */
    @Test
    public void thePresetRecordsShipWithTheApp() {
        List<String> output = HostScript.run("data examples/data.json", "store hrcs_multientitytmpl",
                "store homs_orgoperatestep", "store homs_carddimension", "store homs_cardconfig",
                "store homs_chartfilterconfig");
        // One line per stored record, summed per store command in the order given, none from the
        // data file.
        assertEquals(1 + 5 + 3 + 10 + 4, output.size());
        // The first line is the single multi-entity template record.
        assertTrue(output.get(0), output.get(0).contains("\"number\":\"IMPT_ORGBATCH\""));
    }
}
