// Stand-in for the HR base platform's extension-plug-in proxy (vendor module), over the platform's.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginProxy;

public class HRPluginProxy<T> {

    private final PluginProxy<T> proxy;

    HRPluginProxy(PluginProxy<T> proxy) {
        this.proxy = proxy;
    }

    public List<T> getPlugins() {
        return proxy.getPlugins();
    }

    public <R> List<R> callReplace(Function<T, R> function) {
        return proxy.callReplace(function);
    }
}
