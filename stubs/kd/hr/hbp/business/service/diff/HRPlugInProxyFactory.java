// Stand-in for the HR base platform's extension-plug-in factory (vendor module): a proxy of the
// extensions registered for a service (none are registered here).
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginProxy;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extName, Object filter) {
        return new HRPluginProxy<>(PluginProxy.create(defaultPlugin, type, extName));
    }
}
