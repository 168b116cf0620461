// Stand-in for the HR base platform's org tree helper (vendor module): the tree templates keep
// their root node in the page cache; removing it makes the tree find its root again.
package kd.hr.hbp.business.servicehelper.org;

import kd.bos.form.IPageCache;

public final class TreeTemplateHelper {

    /** Page-cache key of the root node of an org tree template. */
    public static final String ROOT_CACHE_KEY = "orgTreeRoot";

    private TreeTemplateHelper() {
    }

    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        pageCache.remove(ROOT_CACHE_KEY);
    }
}
