/*
 * Mutable record of a catalog definition with side, light and verstoss flags, an int adValue, and
 * relatedCodes, which the constructor sets to an empty ArrayList so it starts non-null.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.List;

import splg.definition.catalog.DefinitionEntry;

public class ListEntry {

    public DefinitionEntry definition;
    public boolean light;
    public String side;
    public boolean verstoss;
    public int adValue;
    public List relatedCodes;

    public ListEntry() {
        this.relatedCodes = new ArrayList();
    }
}
