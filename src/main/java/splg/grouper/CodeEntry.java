/*
 * Pairs one catalog entry with the flags that ControllingLg aggregates. hasLa and hasLaAlt start
 * true, so an entry passes both checks until a caller clears them. toString lists only the flags
 * that are set, for example "(X, amb-ext, has-la)".
 */
package splg.grouper;

import splg.definition.catalog.DefinitionEntry;

public class CodeEntry {

    public DefinitionEntry definition;
    public boolean ambiguousExternal;
    public boolean light;
    public boolean hasLa = true;
    public boolean hasLaAlt = true;

    public CodeEntry(DefinitionEntry entry, boolean ambiguousExternal, boolean isLight) {
        this.definition = entry;
        this.ambiguousExternal = ambiguousExternal;
        this.light = isLight;
    }

    @Override
    public String toString() {
        String s = "(" + this.definition.code + (this.ambiguousExternal ? ", amb-ext" : "") + (this.light ? ", light" : "") + (this.hasLa ? ", has-la" : "") + (this.hasLaAlt ? ", has-la-alt" : "") + ")";
        return s;
    }
}
