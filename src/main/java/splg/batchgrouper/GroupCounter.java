/*
 * Turns the per-case results of a batch run into the counts that BatchReportWriter writes as
 * summary CSVs. addRecord is called once per case. For every case it counts SPLG and Quer values
 * and sums operator points. For cases that match the area or have success set, it also records the
 * group key burnr_plz_skz and counts SPLG and MFZ values per group. The counts are kept in maps
 * keyed by joined strings, and the getters rebuild the same keys to look them up. Sorted sets keep
 * BURNRs, group keys and GLNs in ascending order for report columns and rows.
 */
package splg.batchgrouper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import splg.data.falldaten.AreaMatcher;
import splg.data.fallzuteilung.Bereich;
import splg.output.grouper.LgPunkt;
import splg.output.grouper.MfzOperateur;

public class GroupCounter {

    private Set burnrs;
    private Set groupKeys;
    private Set glns;
    private int recordCount;
    private int matchedCount;
    private int mfzTotal;
    /**
     * Integer counts keyed group_splg, plus group_total per group, e.g. "123_8000_X_A1" and
     * "123_8000_X_total".
     */
    private Map splgCountByGroup;
    private Map mfzCountByGroup;
    /**
     * Double point sums keyed gln_lg.
     */
    private Map pointsByGlnLg;
    private Map matchedSplgCounts;
    private Map allSplgCounts;
    private Map matchedQuerCounts;
    private Map allQuerCounts;

    public GroupCounter() {
        this.burnrs = new TreeSet();
        this.groupKeys = new TreeSet();
        this.glns = new TreeSet();
        this.recordCount = 0;
        this.matchedCount = 0;
        this.mfzTotal = 0;
        this.splgCountByGroup = new HashMap();
        this.mfzCountByGroup = new HashMap();
        this.pointsByGlnLg = new HashMap();
        this.matchedSplgCounts = new HashMap();
        this.allSplgCounts = new HashMap();
        this.matchedQuerCounts = new HashMap();
        this.allQuerCounts = new HashMap();
    }

    public void addRecord(Bereich bereich, FallResult result) {
        increment(allSplgCounts, result.output.getSplg());
        for (Object q : (List) result.output.getQuer()) {
            increment(allQuerCounts, (String) q);
        }
        recordCount++;
        // Points are summed for every record, matched or not, so operator totals include cases
        // outside the area.
        sumPoints(result);

        // Only records that match the area or have result.success set reach the per-group counts
        // and the matched totals.
        if (AreaMatcher.matchesArea(bereich, result.fall) || result.success) {
            matchedCount++;
            burnrs.add(result.fall.burnr);

            String groupKey = result.fall.burnr + "_" + result.fall.plz + "_" + result.fall.skz;
            groupKeys.add(groupKey);

            countSplgEntries(result);
            countMfzEntries(result);
            increment(matchedSplgCounts, result.output.getSplg());
            for (Object q : (List) result.output.getQuer()) {
                increment(matchedQuerCounts, (String) q);
            }
        }
    }

    private void countSplgEntries(FallResult result) {
        String groupKey = result.fall.burnr + "_" + result.fall.plz + "_" + result.fall.skz;
        increment(splgCountByGroup, groupKey + "_" + result.output.getSplg());
        increment(splgCountByGroup, groupKey + "_total");
    }

    private void countMfzEntries(FallResult result) {
        String groupKey = result.fall.burnr + "_" + result.fall.plz + "_" + result.fall.skz;
        for (Object mfz : (List) result.output.getMfz()) {
            // Each entry in the list is counted, so an MFZ value that appears twice in one record
            // counts twice.
            mfzTotal++;
            increment(mfzCountByGroup, groupKey + "_" + (String) mfz);
        }
    }

    /**
     * A key seen for the first time is set to 1; values are stored as Integer.
     */
    private void increment(Map map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, 1);
        } else {
            map.put(key, ((Integer) map.get(key)).intValue() + 1);
        }
    }

    // Sums the points per operator GLN and LG
    private void sumPoints(FallResult result) {
        for (Object mfzo : (List) result.output.getMfzoPunkte()) {
            MfzOperateur op = (MfzOperateur) mfzo;
            glns.add(op.getGln());
            for (Object punkt : (List) op.getSplgpunkte()) {
                LgPunkt p = (LgPunkt) punkt;
                String key = op.getGln() + "_" + p.getLg();
                if (!pointsByGlnLg.containsKey(key)) {
                    // The first value for a key is stored as given and later ones are added to it,
                    // so entries of 1.5 and 2.0 for the same GLN and LG give 3.5.
                    pointsByGlnLg.put(key, p.getPunkte());
                } else {
                    pointsByGlnLg.put(key, ((Double) pointsByGlnLg.get(key)).doubleValue() + p.getPunkte());
                }
            }
        }
    }

    public Set getBurnrs() {
        return burnrs;
    }

    public Set getGroupKeys() {
        return groupKeys;
    }

    public Set getGlns() {
        return glns;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getMatchedCount() {
        return matchedCount;
    }

    public int getMfzTotal() {
        return mfzTotal;
    }

    /**
     * A group and SPLG pair that was never counted returns 0 rather than failing on a missing key.
     */
    public int getSplgCount(String group, String splg) {
        String key = group + "_" + splg;
        if (!splgCountByGroup.containsKey(key)) {
            return 0;
        }
        return (Integer) splgCountByGroup.get(key);
    }

    public int getMfzCount(String group, String mfz) {
        String key = group + "_" + mfz;
        if (!mfzCountByGroup.containsKey(key)) {
            return 0;
        }
        return (Integer) mfzCountByGroup.get(key);
    }

    /**
     * Returns null when the GLN has no points for that LG; the operator report then prints an
     * empty cell.
     */
    public Double getPoints(String glnStr, String lg) {
        String key = glnStr + "_" + lg;
        return (Double) pointsByGlnLg.get(key);
    }

    public Map getMatchedSplgCounts() {
        return matchedSplgCounts;
    }

    public Map getAllSplgCounts() {
        return allSplgCounts;
    }

    public Map getMatchedQuerCounts() {
        return matchedQuerCounts;
    }

    public Map getAllQuerCounts() {
        return allQuerCounts;
    }

}
