/*
 * Turns clicks in the navigation tree into opened pages: the plugin registers on the navigationbar
 * tree, looks up each clicked node as a menu of the homs app, and opens menus whose form id starts
 * with haos_customstructproject as a list in a new main tab, passing the menu id as structTypeId;
 * every other click, and every double click, does nothing.
 */
package kd.hr.homs.formplugin.web.home;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class HomePlugin extends AbstractFormPlugin implements TreeMenuClickListener {
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        TreeMenu tree = this.getView().getControl("navigationbar");
        // Without this registration treeMenuClick is never called for this tree.
        tree.addTreeMenuClickListener(this);

    }

    @Override
    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {

        String nodeId = (String) treeNodeEvent.getNodeId();

        AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo("homs", nodeId);
        if (appMenuInfo != null && appMenuInfo.getFormId() !=null){
            String formId = appMenuInfo.getFormId();
            if (formId.startsWith("haos_customstructproject"))
            {
                // 以列表方式打开菜单对应的表单
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCaption(appMenuInfo.getName().getLocaleValue());
                // The page shown is the bos_list list shell; the menu's form id, set next, decides
                // which bill the list shows.
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId(appMenuInfo.getFormId());
                HashMap<String, Object> stringObjectHashMap = new HashMap<>();
                // 传入菜单ID作为结构类型ID
                stringObjectHashMap.put("structTypeId",appMenuInfo.getId());

                listShowParameter.setCustomParams(stringObjectHashMap);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(listShowParameter);
            }

        }

    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {

    }
}
