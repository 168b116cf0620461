// Stand-in for the platform's extension-point proxy: the extensions registered for the point (none
// are registered on this host) and a call that runs a function on each of them.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
