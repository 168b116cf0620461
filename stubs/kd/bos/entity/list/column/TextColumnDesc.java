// Stand-in for the platform's list column of a text field.
package kd.bos.entity.list.column;

public class TextColumnDesc extends AbstractColumnDesc {

    public TextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
