// Stand-in for the platform's field metadata: id, key, name and its editor map.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    protected String getType() {
        return "text";
    }

    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", getType());
        editor.put("id", id);
        editor.put("key", key);
        editor.put("name", name == null ? null : name.getLocaleValue());
        return editor;
    }
}
