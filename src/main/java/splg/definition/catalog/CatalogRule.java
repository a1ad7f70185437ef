/*
 * Holds one rule of a subgroup: its flags, the minimum code count and its definition entries keyed
 * by code, so a code repeated within one rule replaces the earlier entry.
 */
package splg.definition.catalog;

import java.util.Map;
import java.util.TreeMap;

public class CatalogRule {

    public CatalogSubgroup subgroup;
    public String name;
    public int minCodesRequired;
    public boolean stop;
    public boolean stopIfHd;
    public boolean mustGroup;
    public boolean hdGroup;
    public boolean needsBilateral;

    public Map<String, DefinitionEntry> entries = new TreeMap<>();

    @Override
    public String toString() {
        return this.name + " " + this.minCodesRequired + (this.stop ? " stop" : "") + (this.stopIfHd ? " stop-if-hd" : "") + (this.mustGroup ? " must-group" : "") + (this.hdGroup ? " hd-group" : "") + (this.needsBilateral ? " bilateral" : "");
    }
}
