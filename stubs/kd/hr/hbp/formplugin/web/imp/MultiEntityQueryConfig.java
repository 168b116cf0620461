// Stand-in for the HR base platform's multi-sheet import (vendor module): the import template in
// use (its number, the operation that saves the rows, the entities of each sheet).
package kd.hr.hbp.formplugin.web.imp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiEntityQueryConfig {

    private final String tempCode;
    private final String optionCode;
    private final Map<String, List<ImportEntity>> sheets = new LinkedHashMap<>();

    public MultiEntityQueryConfig(String tempCode, String optionCode) {
        this.tempCode = tempCode;
        this.optionCode = optionCode;
    }

    public String getTempCode() {
        return tempCode;
    }

    public String getOptionCode() {
        return optionCode;
    }

    /** The sheets by their main entity, in template order. */
    public Map<String, List<ImportEntity>> getSheets() {
        return sheets;
    }
}
