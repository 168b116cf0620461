// Stand-in for the platform's app menu: id, name and the form it opens.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private final String id;
    private final LocaleString name;
    private final String formId;

    public AppMenuInfo(String id, LocaleString name, String formId) {
        this.id = id;
        this.name = name;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
