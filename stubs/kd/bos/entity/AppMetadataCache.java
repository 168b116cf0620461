// Stand-in for the platform's app metadata: the menus of apps/apps.json in the form metadata.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        JSONObject menu = Metadata.menu(appId, menuId);
        return menu == null ? null
                : new AppMenuInfo(menu.getString("id"), new LocaleString(menu.getString("name")), menu.getString("formId"));
    }
}
