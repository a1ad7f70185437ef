package splg.grouper;

import java.util.HashMap;
import java.util.Map;

import splg.definition.catalog.CatalogSubgroup;

public class EntryIndex {

    public CatalogSubgroup definition;
    /**
     * A HashMap, so iteration order over rules is not fixed.
     */
    public Map byRule = new HashMap();
}
