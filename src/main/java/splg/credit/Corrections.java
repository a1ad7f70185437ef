/*
 * Loads a text table of corrections once at construction and answers lookups from it. The loader
 * sorts each entry into one of three maps by the prefix of its value. The lookups then search
 * those maps in a fixed order: a key of title plus "_" plus the lowercased SPLG name, then the
 * title alone, then "default", which the GLN lookup skips. describe renders the three maps as
 * display lines.
 */
package splg.credit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Korrekturen oder Ausnahmen für die automatische LG-Berechnung. Jede Zeile hat
 * die Form <code>schlüssel = wert</code>. Werte der Form
 * <code>kernteam,...</code> oder <code>primat,...</code> tragen zusätzlich eine
 * Liste von SPLG-Bezeichnungen, Werte der Form <code>glnmap,alt,neu</code> eine
 * GLN-Zuordnung.
 */
public class Corrections {

    /**
     * Plain values by lowercased key. For kernteam and primat entries only the bare word is kept
     * here, with their names held in lists under the same key.
     */
    private Map<String, String> values = new HashMap<String, String>();
    private Map<String, List<String>> lists = new HashMap<String, List<String>>();
    /**
     * Per key, maps an old GLN to a new GLN. Lines with the same key and different old GLNs
     * collect in one inner map.
     */
    private Map<String, Map<String, String>> glnMaps = new HashMap<String, Map<String, String>>();

    /**
     * A null or missing file leaves all maps empty, so lookup answers "keine", lookupList gives an
     * empty list and lookupGln returns the GLN it was given.
     */
    public Corrections(File f) throws IOException {
        if (f != null && f.exists()) {
            load(new InputStreamReader(new FileInputStream(f), "UTF-8"));

        }
    }

    private void load(Reader rd) throws IOException {
        try (BufferedReader reader = new BufferedReader(rd)) {
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                if (!line.startsWith("#") && !line.isEmpty()) {
                    String[] parts = line.split("=");
                    // Keys are lowercased here, so a lookup finds them only if the key it builds
                    // is lowercase too.
                    String key = parts[0].trim().toLowerCase();
                    String value = parts[1].trim();
                    // A repeated key replaces both the earlier value and its list. Example:
                    // "maf_0101_splg_y = kernteam,A,B" stores value "kernteam" and list [A, B],
                    // while a bare "kernteam" falls to the last branch and gets no list.
                    if (value.startsWith("kernteam,")) {
                        String[] splgs = value.substring("kernteam,".length()).split(",");
                        value = "kernteam";
                        lists.put(key, new ArrayList<String>());
                        for (String s : splgs) {
                            lists.get(key).add(s);
                        }
                        values.put(key, value);
                    } else if (value.startsWith("primat,")) {
                        String[] splgs = value.substring("primat,".length()).split(",");
                        value = "primat";
                        lists.put(key, new ArrayList<String>());
                        for (String s : splgs) {
                            lists.get(key).add(s);
                        }
                        values.put(key, value);
                    } else if (value.startsWith("glnmap,")) {
                        String[] map = value.substring("glnmap,".length()).split(",");
                        if (!glnMaps.containsKey(key)) {
                            glnMaps.put(key, new HashMap<String, String>());
                        }
                        // Example: "maf_0101 = glnmap,111,222" maps GLN 111 to 222 for that title.
                        // Such lines never reach values, so lookup does not see them.
                        glnMaps.get(key).put(map[0], map[1]);
                    } else {
                        values.put(key, value);
                    }
                }
                line = reader.readLine();
            }
        }
    }

    /**
     * Gibt die Korrektur für den angegebenen Eintrag zurück.
     *
     * @param title Der Titel, beispielsweise "maf_0101"
     * @param splg Eine SPLG-Bezeichnung, beispielsweise "SPLG_Y"
     * @return Der Wert für die Korrektur, beispielsweise
     * "^10.12.2015", oder "keine"
     */
    public String lookup(String title, String splg) {
        // Example: title "maf_0101" with SPLG "SPLG_Y" tries "maf_0101_splg_y", then "maf_0101",
        // then "default".
        if (values.containsKey(title + "_" + splg.toLowerCase())) {
            return values.get(title + "_" + splg.toLowerCase());
        }
        if (values.containsKey(title)) {
            return values.get(title);
        }
        if (values.containsKey("default")) {
            return values.get("default");
        }
        // no correction configured
        return "keine";
    }

    public List lookupList(String title, String splg) {
        // Builds a new list on each call, so a caller can change it without touching the stored
        // lists.
        List l = new ArrayList<String>();
        String key = title + "_" + splg.toLowerCase();
        if (lists.containsKey(key)) {
            l.addAll(lists.get(key));
        } else if (lists.containsKey(title)) {
            l.addAll(lists.get(title));
        } else if (lists.containsKey("default")) {
            l.addAll(lists.get("default"));
        }
        return l;
    }

    public String lookupGln(String title, String splg, String gln) {
        // The SPLG part is lowercased as in lookup. Falls back to the title entry and then returns
        // the GLN unchanged. There is no "default" key.
        String key = title + "_" + splg.toLowerCase();
        if (glnMaps.containsKey(key) && glnMaps.get(key).containsKey(gln)) {
            return glnMaps.get(key).get(gln);
        }
        if (glnMaps.containsKey(title) && glnMaps.get(title).containsKey(gln)) {
            return glnMaps.get(title).get(gln);
        }
        return gln;

    }

    public List describe() {
        // Returns a heading per non-empty section, then one padded "key: value" line per entry
        // with any kernteam or primat names indented below it, and a blank line closing the
        // section. Entries appear in HashMap order.
        List l = new ArrayList();
        if (!values.isEmpty()) {
            l.add("Corrections:");
            for (Map.Entry e : values.entrySet()) {
                l.add(String.format("%-20s %s", e.getKey() + ":", e.getValue()));
                // A bare kernteam or primat value without a list has no list to show.
                if ((((String) e.getValue()).equals("kernteam") || ((String) e.getValue()).equals("primat")) && lists.containsKey(e.getKey())) {
                    for (String s : lists.get(e.getKey())) {
                        l.add("    " + s);
                    }
                }
            }
            l.add("");
        }
        if (!glnMaps.isEmpty()) {
            l.add("GLN-Map:");
            for (Map.Entry<String, Map<String, String>> map : glnMaps.entrySet()) {
                for (Map.Entry e : map.getValue().entrySet()) {
                    // The key plus its colon is padded to 20 characters so the mappings line up.
                    l.add(String.format("%-20s %s => %s", map.getKey() + ":", e.getKey(), e.getValue()));
                }
            }
            l.add("");
        }
        return l;
    }
}
