/*
 * Pairs a catalog rule with a HashMap byCode, whose iteration order is not fixed.
 */
package splg.grouper;

import java.util.HashMap;
import java.util.Map;

import splg.definition.catalog.CatalogRule;

public class KindIndex {

    public CatalogRule definition;
    public Map byCode = new HashMap();
}
