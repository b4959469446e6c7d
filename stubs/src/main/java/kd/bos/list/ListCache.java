// Stand-in for the host platform: list state kept with a page (by its page cache): the filters the tree gives the list.
package kd.bos.list;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;

public class ListCache {
    private static final Map<IPageCache, FilterParameter> TREE_FILTERS = Collections.synchronizedMap(new WeakHashMap<>());
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public FilterParameter getTreeListFilterParameter() {
        return TREE_FILTERS.computeIfAbsent(pageCache, k -> new FilterParameter());
    }
}
