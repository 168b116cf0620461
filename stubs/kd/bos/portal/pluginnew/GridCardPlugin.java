// Stand-in for the platform's portal card plug-in: a form plug-in shown as a card of the portal.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridCardPlugin extends AbstractFormPlugin {
}
