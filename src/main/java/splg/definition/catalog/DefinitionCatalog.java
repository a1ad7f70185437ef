/*
 * Root of a loaded catalog. It keeps the categories by code, plus a flat index of every group by
 * code; indexGroups rebuilds that index, and findGroup, allGroups and sortedGroups read only from
 * it.
 */
package splg.definition.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefinitionCatalog {

    public String version;

    public String descriptionDe;
    public String descriptionFr;

    public Map<String, CatalogCategory> categories = new TreeMap<>();

    public Map<String, CatalogGroup> groupsByCode = new TreeMap<>();

    /**
     * Must run after the categories are filled. If two categories hold the same group code, the
     * category that comes later in code order wins the index slot.
     */
    public void indexGroups() {
        groupsByCode.clear();
        Iterator categoryIterator = this.categories.values().iterator();

        while (categoryIterator.hasNext()) {
            CatalogCategory c = (CatalogCategory) categoryIterator.next();
            Iterator groupIterator = c.groups.values().iterator();

            while (groupIterator.hasNext()) {
                CatalogGroup g = (CatalogGroup) groupIterator.next();
                this.groupsByCode.put(g.code, g);
            }
        }
    }

    public CatalogGroup findGroup(String groupCode) {
        // Guards null because a TreeMap with natural ordering throws on a null key.
        if (groupCode == null) {
            return null;
        } else {
            return (CatalogGroup) this.groupsByCode.get(groupCode);
        }
    }

    public List allGroups() {
        return new ArrayList(this.groupsByCode.values());
    }

    public List sortedGroups() {
        List groups = this.allGroups();
        // Sorts a fresh copy, so the index stays untouched. The sort is stable, so groups with
        // equal sortOrder keep their group-code order.
        Collections.sort(groups, Comparator.comparingInt((CatalogGroup g) -> {
            return g.sortOrder;
        }));
        return groups;
    }

    @Override
    public String toString() {
        return this.version;
    }
}
