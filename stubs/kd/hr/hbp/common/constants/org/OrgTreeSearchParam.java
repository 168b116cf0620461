// Stand-in for the HR base platform's search in an org tree list (vendor module): the text and the
// list it runs in.
package kd.hr.hbp.common.constants.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

public class OrgTreeSearchParam {

    private final String text;
    private final ListView view;
    private final List<String> checkNodeIds = new ArrayList<>();

    public OrgTreeSearchParam(String text, ListView view) {
        this.text = text;
        this.view = view;
    }

    public String getText() {
        return text;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public boolean isClickNode() {
        return true;
    }

    public boolean isSearchById() {
        return false;
    }

    public List<String> getCheckNodeIds() {
        return checkNodeIds;
    }

    public TreeNode getRootNode() {
        return view.getTreeListView().getTreeModel().getRoot();
    }

    public TreeView getTreeView() {
        return view.getTreeListView().getTreeView();
    }

    public IFormView getFormView() {
        return view;
    }
}
