// Stand-in for the platform's radio field metadata: its item value.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class RadioField extends Field {

    private String items;

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    @Override
    protected String getType() {
        return "radio";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("items", items);
        return editor;
    }
}
