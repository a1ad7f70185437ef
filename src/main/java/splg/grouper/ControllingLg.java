/*
 * Collects the CodeEntry lists filed under one group name and answers aggregate questions about
 * them. The constructor derives type flags from the name's prefix. codes maps a key to a List of
 * CodeEntry, and every check and collect method walks all of these lists. lacksLa and the two
 * controlling checks build on the all/any scans.
 */
package splg.grouper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ControllingLg {

    public String lg;
    /**
     * Each value must be a List of CodeEntry; every method here casts it that way.
     */
    public Map codes = new TreeMap();
    public Set kinCodes = new TreeSet();
    public boolean verstossKind = false;
    public boolean isLight;
    public boolean isBP;
    public boolean isBPM;
    public boolean isBPE;
    public boolean isNeo;

    public ControllingLg(String lg) {
        this.lg = lg;
        // "BPM" sets isBP and isBPM. "BPE1" sets isBP and isBPE. "BPMX" sets only isBP, because
        // isBPM needs an exact match.
        if (lg.startsWith("BP")) {
            this.isBP = true;
            if (lg.equals("BPM")) {
                this.isBPM = true;
            }
            if (lg.startsWith("BPE")) {
                this.isBPE = true;
            }
        }
        this.isNeo = lg.startsWith("NEO") || lg.startsWith("KNEO");
        this.isLight = lg.startsWith("RHE");
    }

    @Override
    public String toString() {
        return "ControllingLG{lg='" + this.lg + '\'' + ", codes=" + this.codes.values() + ", kinCodes=" + this.kinCodes + ", verstossKind=" + this.verstossKind + ", isLight=" + this.isLight + ", isBP=" + this.isBP + ", isBPM=" + this.isBPM + ", isBPE=" + this.isBPE + '}';
    }

    /**
     * Returns true when there are no lists or all lists are empty, and false at the first entry
     * without hasLa. The loop ends only through a return.
     */
    public boolean allHasLa() {
        Iterator listIterator = this.codes.values().iterator();

        do {
            if (!listIterator.hasNext()) {
                return true;
            }

            List entries = (List)listIterator.next();
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (!entry.hasLa) {
                    return false;
                }
            }
        } while(true);
    }

    /**
     * Same scan as allHasLa, but on hasLaAlt.
     */
    public boolean allHasLaAlt() {
        Iterator listIterator = this.codes.values().iterator();

        do {
            if (!listIterator.hasNext()) {
                return true;
            }

            List entries = (List)listIterator.next();
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (!entry.hasLaAlt) {
                    return false;
                }
            }
        } while(true);
    }

    /**
     * Returns false for no entries, and true at the first entry with ambiguousExternal.
     */
    public boolean anyAmbiguous() {
        Iterator listIterator = this.codes.values().iterator();

        do {
            if (!listIterator.hasNext()) {
                return false;
            }

            List entries = (List)listIterator.next();
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (entry.ambiguousExternal) {
                    return true;
                }
            }
        } while(true);
    }

    /**
     * Judges the group as a whole. Example: entry A (hasLa false, hasLaAlt true) and entry B
     * (hasLa true, hasLaAlt false) make both all-checks fail, so this returns true even though
     * each entry passes one flag. With no entries it returns false.
     */
    public boolean lacksLa() {
        return !this.allHasLa() && !this.allHasLaAlt();
    }

    /**
     * Needs the name to be exactly "BPM", with no ambiguous entry and a name that does not start
     * with "RHE".
     */
    public boolean isBpmControlling() {
        return this.lacksLa() && !this.anyAmbiguous() && !this.isLight && this.isBPM;
    }

    public boolean isBpeControlling() {
        return this.lacksLa() && !this.anyAmbiguous() && !this.isLight && this.isBPE;
    }

    /**
     * Judges each entry on its own, unlike lacksLa: in the A/B example nothing is added. The
     * collect methods only add to the caller's set and never clear it, so repeated calls
     * accumulate.
     */
    public void collectNoLaCodes(Set target) {
        Iterator keyIterator = this.codes.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Iterator entryIterator = ((List)this.codes.get(key)).iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (!entry.hasLa && !entry.hasLaAlt) {
                    target.add(entry.definition.code);
                }
            }
        }

    }

    /**
     * Adds every entry without hasLaAlt, whatever its hasLa.
     */
    public void collectNoLaAltCodes(Set target) {
        Iterator keyIterator = this.codes.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Iterator entryIterator = ((List)this.codes.get(key)).iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (!entry.hasLaAlt) {
                    target.add(entry.definition.code);
                }
            }
        }

    }

    /**
     * Adds entries that pass only the alternative flag.
     */
    public void collectLaAltOnlyCodes(Set target) {
        Iterator keyIterator = this.codes.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Iterator entryIterator = ((List)this.codes.get(key)).iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (!entry.hasLa && entry.hasLaAlt) {
                    target.add(entry.definition.code);
                }
            }
        }

    }

    public void collectAmbiguousCodes(Set target) {
        Iterator keyIterator = this.codes.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Iterator entryIterator = ((List)this.codes.get(key)).iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                if (entry.ambiguousExternal) {
                    target.add(entry.definition.code);
                }
            }
        }

    }

    public void collectAllCodes(Set target) {
        Iterator keyIterator = this.codes.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            Iterator entryIterator = ((List)this.codes.get(key)).iterator();

            while(entryIterator.hasNext()) {
                CodeEntry entry = (CodeEntry)entryIterator.next();
                target.add(entry.definition.code);
            }
        }

    }
}
