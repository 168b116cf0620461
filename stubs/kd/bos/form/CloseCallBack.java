// Stand-in for the platform's close callback: the opener's plug-in and the action id that its
// closedCallBack receives when the child form closes.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient IFormPlugin plugin;
    private final String actionId;
    private final String className;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
        this.className = null;
    }

    /** The opener's plug-in of this class is called back. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.actionId = actionId;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
