// Stand-in for the platform's base-data field interface: the referenced entity and the label.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IBasedataField {

    String getBaseEntityId();

    LocaleString getDisplayName();
}
