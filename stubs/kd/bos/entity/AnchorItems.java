// Stand-in for the platform's anchor item: the panel it jumps to, its text and sub-items.
package kd.bos.entity;

import java.util.List;

public class AnchorItems {

    private final String key;

    public AnchorItems(String key, String text, List<AnchorItems> children) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
