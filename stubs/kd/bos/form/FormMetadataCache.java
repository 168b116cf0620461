// Stand-in for the platform's form metadata cache: the configuration of a form from forms.json
// ("caption"; the entity is the form itself).
package kd.bos.form;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        String caption = Metadata.form(formId) == null ? null : Metadata.form(formId).getString("caption");
        return new FormConfig(formId, new LocaleString(caption == null ? formId : caption));
    }
}
