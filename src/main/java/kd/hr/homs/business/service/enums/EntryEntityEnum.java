/*
 * Maps the six adjustment entries of the batch adjustment bill to their entry keys, and lists all
 * keys in declaration order.
 */
package kd.hr.homs.business.service.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量调整单的分录。
 */
public enum EntryEntityEnum {

    addEntry("entryentity_add"),
    infoEntry("entryentity_info"),
    parentEntry("entryentity_parent"),
    disableEntry("entryentity_disable"),
    mergeEntry("entryentity_merge"),
    splitEntry("entryentity_split");

    private final String entryKey;

    EntryEntityEnum(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * 单据的全部调整分录
     */
    public static List<String> getEntryKeysWithExt() {
        // A new list is built on each call, in declaration order from add to split, so callers may
        // change it.
        List<String> keys = new ArrayList<>();
        for (EntryEntityEnum entry : values()) {
            keys.add(entry.entryKey);
        }
        return keys;
    }
}
