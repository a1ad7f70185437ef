/*
 * Loads semicolon-separated list files in ISO-8859-1 into a sorted map from a composite key to a
 * list of values. It also keeps ordered lists of hospitals and hospital_site pairs, and, through
 * loadCodes, a set of codes that every lookup accepts. getListStatus and allowsCode first try the
 * exact key with flag "0". If that fails they fall back to the first sorted key with the same
 * first two parts and flag "1". Iterating yields the keys in sorted order.
 */
package splg.definition.leistungsauftraege;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import splg.grouper.ListStatus;

public class Leistungsauftraege implements Iterable {

    /**
     * Key is "spital_standort_dept_flag". Because it is a TreeMap, findKey scans keys in sorted
     * order and the first match wins.
     */
    private Map listFlags = new TreeMap();
    /**
     * Keeps insertion order without duplicates; the contains checks make each add a linear scan.
     */
    private List spitaeler = new ArrayList();
    private List standorte = new ArrayList();
    /**
     * Codes accepted for every key, before any list is consulted.
     */
    private Set codes = new HashSet();

    public Leistungsauftraege(List files) {
        // Each element must be a File, otherwise toArray throws ArrayStoreException.
        this((File[]) files.toArray(new File[files.size()]));
    }

    public Leistungsauftraege(File... files) {
        for (File file : files) {
            // An IOException on one file is printed, and loading moves on to the next file; lines
            // read before the error stay loaded.
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        // Example "S1;A;1;D;X;Y" gives key "S1_A_D_1" and values [X, Y].
                        // "S1;A;0;D" gives key "S1_A_D_0", and its empty list gets BPN. A line
                        // with fewer than four fields throws ArrayIndexOutOfBoundsException, which
                        // the IOException catch does not handle.
                        String[] split = line.split(";");
                        String spital = split[0];
                        String standort = split[1];
                        boolean alt = split[2].equals("1");
                        String dept = split[3];
                        List values = new ArrayList(Arrays.asList(split).subList(4, split.length));
                        String key = this.buildKey(spital, standort, dept, alt);
                        // For a duplicate key the first list is kept, but the hospital and site
                        // lists are still updated below.
                        if (listFlags.containsKey(key)) {
                            System.out.println("Duplicate spitalliste " + key);
                        } else {
                            this.listFlags.put(key, values);
                            // lists without BPE get BPN added
                            if (!((List) listFlags.get(key)).contains("BPE")) {
                                ((List) listFlags.get(key)).add("BPN");
                            }
                        }

                        if (!this.spitaeler.contains(spital)) {
                            this.spitaeler.add(spital);
                        }

                        if (!this.standorte.contains(spital + "_" + standort)) {
                            this.standorte.add(spital + "_" + standort);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public Leistungsauftraege loadCodes(File codedir) {
        // A null or missing file leaves codes unchanged. Both branches return this, so the call
        // can be chained.
        if (codedir != null && codedir.exists()) {
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(codedir), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String[] split = line.split(";");
                        // Every semicolon field of a non-blank, non-# line becomes an accepted
                        // code.
                        this.codes.addAll(Arrays.asList(split));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            System.out.println(this.codes);
            return this;
        } else {
            return this;
        }
    }

    public List getSpitaeler() {
        return spitaeler;
    }

    public List getStandorte() {
        return standorte;
    }

    public ListStatus getListStatus(String hospital, String stationComponent, String websiteId) {
        // The third key part here is websiteId, in the slot the loader fills from the fourth
        // field. Example: ("S1", "A", "D") checks "S1_A_D_0", then falls back to a key like
        // "S1_A_*_1".
        if (this.listFlags.containsKey(this.buildKey(hospital, stationComponent, websiteId, false))) {
            return ListStatus.LOCAL_LIST_EXISTS;
        } else {
            String key = this.findKey(hospital, stationComponent);
            // findKey returns an empty string when nothing matches; no built key equals it, since
            // every built key contains underscores.
            return this.listFlags.containsKey(key) ? ListStatus.REFERENCE_LIST_EXISTS : ListStatus.NO_LIST_EXISTS;
        }
    }

    public boolean allowsCode(String hospital, String stationComponent, String websiteId, String code) {
        if (this.codes.contains(code)) {
            return true;
        } else {
            String key = this.buildKey(hospital, stationComponent, websiteId, false);
            if (!this.listFlags.containsKey(key)) {
                key = this.findKey(hospital, stationComponent);
            }

            if (!this.listFlags.containsKey(key)) {
                return false;
            } else {
                List list = (List) this.listFlags.get(key);
                if (list.contains(code)) {
                    return true;
                } else {
                    // Any code starting with "BP", or equal to "NLG", falls back to BPN. Example:
                    // list [X, BPN] and code "BPK" fails the first check, is renamed to BPN, and
                    // is accepted.
                    if (code.startsWith("BP") || code.equals("NLG")) {
                        code = "BPN";
                    }

                    return list.contains(code);
                }
            }
        }
    }

    private String buildKey(String hospital, String stationComponent, String websiteId, boolean ambSeg) {
        return hospital + "_" + stationComponent + "_" + websiteId + "_" + (ambSeg ? "1" : "0");
    }

    /**
     * Splitting on "_" assumes no part contains an underscore. An extra underscore shifts split[3]
     * off the flag, and that key will not match.
     */
    private String findKey(String hospital, String stationComponent) {
        Iterator iterator = this.listFlags.keySet().iterator();

        while (iterator.hasNext()) {
            String k = (String) iterator.next();
            String[] split = k.split("_");
            if (split[0].equals(hospital) && split[1].equals(stationComponent) && split[3].equals("1")) {
                return k;
            }
        }

        return "";
    }

    @Override
    public Iterator iterator() {
        return listFlags.keySet().iterator();
    }

}
