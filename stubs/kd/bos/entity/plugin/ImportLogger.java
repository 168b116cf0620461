// Stand-in for the platform's import log of one sheet: the messages logged per Excel row, and
// the row ranges that were imported (and so are taken out of the error file).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private final List<int[]> delRows = new ArrayList<>();

    public synchronized ImportLogger log(Integer rowNum, String msg) {
        logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(new ImportLog(msg));
        return this;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    /** One logged message. */
    public static class ImportLog {

        public final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }
    }
}
