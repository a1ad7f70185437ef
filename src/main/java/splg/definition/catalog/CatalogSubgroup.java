/*
 * Holds one subgroup of a group: its minimum group count, its flags, a link to its group and its
 * rules sorted by rule name.
 */
package splg.definition.catalog;

import java.util.Map;
import java.util.TreeMap;

public class CatalogSubgroup {

    public CatalogGroup group;

    public String name;

    public int minGroupsRequired;
    public boolean hdFlag;
    public boolean icdOnly;

    public Map<String, CatalogRule> rules = new TreeMap<>();

    @Override
    public String toString() {
        return this.name + " " + this.minGroupsRequired + (this.hdFlag ? " hd" : "") + (this.icdOnly ? " icd-only" : "");
    }
}
