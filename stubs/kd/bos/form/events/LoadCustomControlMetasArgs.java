// Stand-in for the platform's event that adds run-time controls: the show parameter is the source; each item is a control map {id, items}.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> items;

    public LoadCustomControlMetasArgs(Object source, List<Map<String, Object>> items) {
        super(source);
        this.items = items;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
