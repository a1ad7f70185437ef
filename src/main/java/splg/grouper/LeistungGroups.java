/*
 * Holds the set of all codes and a sorted map from group name to ControllingLg, where groupFor
 * creates groups on demand. The "other", "others" and target checks look only at groups whose name
 * is also in allCodes, so a group created for a name outside that set is ignored there.
 * hasVerstossKind looks at every group.
 */
package splg.grouper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LeistungGroups {

    public Set allCodes;
    public Map groups;

    /**
     * Copies into a TreeSet, so duplicates collapse and order is sorted; a null collection throws
     * NullPointerException.
     */
    public LeistungGroups(Collection allCodes) {
        this.allCodes = new TreeSet();
        this.groups = new TreeMap();
        this.allCodes.addAll(allCodes);
    }

    /**
     * The first request creates and stores the group; later calls return the same instance.
     */
    public ControllingLg groupFor(String controllingSlg) {
        if (!this.groups.containsKey(controllingSlg)) {
            this.groups.put(controllingSlg, new ControllingLg(controllingSlg));
        }

        return (ControllingLg)this.groups.get(controllingSlg);
    }

    /**
     * A missing group counts as passing, and no group is created for it.
     */
    public boolean allLaOk(String lg) {
        if (!this.groups.containsKey(lg)) {
            return true;
        } else {
            ControllingLg clg = (ControllingLg)this.groups.get(lg);
            return clg.allHasLa();
        }
    }

    /**
     * "BP" always passes, and so does a group that was never created.
     */
    public boolean allLaAltOk(String lg) {
        if (lg.equals("BP") || !this.groups.containsKey(lg)) {
            return true;
        } else {
            ControllingLg clg = (ControllingLg)this.groups.get(lg);
            return clg.allHasLaAlt();
        }
    }

    /**
     * Returns true if any other group named in allCodes lacks La.
     */
    public boolean hasOtherLacksLa(String lg) {
        Iterator iterator = this.groups.values().iterator();

        while(iterator.hasNext()) {
            ControllingLg clg = (ControllingLg)iterator.next();
            if (this.allCodes.contains(clg.lg) && !clg.lg.equals(lg) && clg.lacksLa()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasVerstossKind() {
        Iterator iterator = this.groups.values().iterator();

        ControllingLg clg;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            clg = (ControllingLg)iterator.next();
        } while(!clg.verstossKind);

        return true;
    }

    /**
     * Returns false only when another group in allCodes lacks La and is not light. Example: with A
     * (lacks La, light) and B (lacks La, not light), "A" gives false because of B, while "B" gives
     * true because A is skipped as light.
     */
    public boolean othersAllLaNoLight(String lg) {
        Iterator iterator = this.groups.values().iterator();

        ControllingLg clg;
        do {
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        clg = (ControllingLg)iterator.next();
                    } while(!this.allCodes.contains(clg.lg));
                } while(clg.lg.equals(lg));
            } while(!clg.lacksLa());
        } while(clg.isLight);

        return false;
    }

    /**
     * Same walk as othersAllLaNoLight, but a group that lacks La is tolerated when it has any
     * ambiguous entry.
     */
    public boolean othersAllLaNoLaAlt(String lg) {
        Iterator iterator = this.groups.values().iterator();

        ControllingLg clg;
        do {
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        clg = (ControllingLg)iterator.next();
                    } while(!this.allCodes.contains(clg.lg));
                } while(clg.lg.equals(lg));
            } while(!clg.lacksLa());
        } while(clg.anyAmbiguous());

        return false;
    }

    /**
     * Returns true if some group named in allCodes passes isBpmControlling.
     */
    public boolean hasBpmTarget() {
        Iterator iterator = this.groups.values().iterator();

        ControllingLg clg;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            clg = (ControllingLg)iterator.next();
        } while(!this.allCodes.contains(clg.lg) || !clg.isBpmControlling());

        return true;
    }

    /**
     * Returns true if some group named in allCodes passes isBpeControlling.
     */
    public boolean hasBpeTarget() {
        Iterator iterator = this.groups.values().iterator();

        ControllingLg clg;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            clg = (ControllingLg)iterator.next();
        } while(!this.allCodes.contains(clg.lg) || !clg.isBpeControlling());

        return true;
    }
}
