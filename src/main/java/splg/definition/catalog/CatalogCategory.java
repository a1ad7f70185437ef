/*
 * Holds one top-level catalog category: its labels and descriptions, a link back to its catalog,
 * and its groups sorted by group code.
 */
package splg.definition.catalog;

import java.util.Map;
import java.util.TreeMap;

public class CatalogCategory {

    public DefinitionCatalog catalog;

    public int sortOrder;

    public String code;
    public String labelDe;
    public String descriptionDe;

    public String labelFr;
    public String descriptionFr;

    public Map<String, CatalogGroup> groups = new TreeMap<>();

    @Override
    public String toString() {
        return this.code + " " + this.labelDe;
    }
}
