package splg.grouper;

import splg.definition.catalog.DefinitionEntry;

/**
 * Implementierungen entscheiden, ob ein {@link DefinitionEntry Katalogeintrag} nicht grouped werden soll.
 */
interface LeistungFilter {

    /**
     * Returns true to leave the entry out of grouping.
     */
    boolean skip(DefinitionEntry entry);
}
