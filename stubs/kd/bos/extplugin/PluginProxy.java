// Stand-in for the platform's extension-plug-in proxy: the extensions registered under a name
// (none are registered here), or the default one when there are none.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class PluginProxy<T> {

    private final T defaultPlugin;
    private final List<T> plugins;

    private PluginProxy(T defaultPlugin, List<T> plugins) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extName) {
        return new PluginProxy<>(defaultPlugin, Collections.emptyList());
    }

    /** The registered extensions (none here). */
    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls the function on every registered extension, or on the default one; the results. */
    public <R> List<R> callReplace(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins.isEmpty() ? Collections.singletonList(defaultPlugin) : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
