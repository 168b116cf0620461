// Stand-in for the HR common service (hrcs) of the vendor's other modules: the list prompts of a
// form are the "content" of the hrcs_prompt records with that form id and key.
package host.service;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHRCSService {

    public List<String> queryPromptForString(String formId, String key, DynamicObject dataEntity) {
        List<String> prompts = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("key", "=", key);
        for (DynamicObject prompt : Store.load("hrcs_prompt", filter.toArray(), "id", 0)) {
            prompts.add(prompt.getString("content"));
        }
        return prompts;
    }

    /** The prompt contents (HTML) of a form's control: the same hrcs_prompt records. */
    public List<String> queryPromptContent(String formId, String key, DynamicObject dataEntity) {
        return queryPromptForString(formId, key, dataEntity);
    }
}
