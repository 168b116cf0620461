// Stand-in for the platform's close callback: the opener's plug-in and the action id that its
// closedCallBack receives when the child form closes.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient IFormPlugin plugin;
    private final String actionId;
    private final String pluginName;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
        this.pluginName = null;
    }

    /** The opener's plug-in by its class name. */
    public CloseCallBack(String pluginName, String actionId) {
        this.plugin = null;
        this.actionId = actionId;
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
