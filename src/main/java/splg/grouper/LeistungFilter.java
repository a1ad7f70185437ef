package splg.grouper;

import splg.definition.catalog.CatalogEntry2;

/**
 * Implementierungen entscheiden, ob ein {@link CatalogEntry2 Katalogeintrag} nicht grouped werden soll.
 */
interface LeistungFilter {

    /**
     * Returns true to leave the entry out of grouping.
     */
    boolean skip(CatalogEntry2 entry2);
}
