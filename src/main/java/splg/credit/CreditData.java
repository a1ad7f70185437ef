/*
 * Reads semicolon-separated yearly files on admissions, points and resets from one year directory
 * and its sibling year directories, then answers whether a GLN is admitted to, or may count for,
 * an SPLG. All loading happens in the constructor, and each loader skips a missing file, which
 * leaves its map empty. The parsers share one line format: lines starting with SPLG, blank lines
 * and # comments are skipped, and data lines are split on ';' with the GLN first and the SPLG name
 * second.
 */
package splg.credit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the user data relevant for the calculation.
 *
 */
public class CreditData {

    /**
     * Keyed by GLN, then the set of SPLG names. The points and reset maps are keyed the other way
     * round, by SPLG name and then GLN.
     */
    public Map<String, Set<String>> admitted = new HashMap<String, Set<String>>();
    /**
     * The subset of admitted entries whose third column reads probe.
     */
    public Map<String, Set<String>> probeAdmitted = new HashMap<String, Set<String>>();
    /**
     * Probe admissions taken from the next year's admission file.
     */
    public Map<String, Set<String>> probeNext = new HashMap<String, Set<String>>();
    public Map<String, Map<String, Float>> pointsPrevYear = new HashMap<String, Map<String, Float>>();
    public Map<String, Map<String, Float>> pointsTwoYearsAgo = new HashMap<String, Map<String, Float>>();
    /**
     * Collects resets from three years, because parseResets never clears this map.
     */
    public Map<String, Set<String>> resets = new HashMap<String, Set<String>>();

    /**
     * The directory name must start with a four-digit year, and names comparing as strings at or
     * above "2019" also load next year's probe admissions and three years of resets. Example: for
     * .../2020 this reads .../2021/MFZO_Zulassung_2021.dat and MFZO_Reset_2018.txt to _2020.txt
     * from the 2018 to 2020 directories. It then reads MFZO_Punkte_2019.dat and
     * MFZO_Punkte_2018.dat from .../2020 itself.
     */
    public CreditData(File dataDir) throws IOException {
        loadAdmissions(admissionFile(dataDir));

        if (dataDir.getName().compareTo("2019") >= 0) {
            int thisYear = Integer.parseInt(dataDir.getName().substring(0, 4));
            loadProbeNextYear(admissionFile(new File(dataDir.getParentFile(), Integer.toString(thisYear + 1))));
            loadResets(resetFile(new File(dataDir.getParentFile(), Integer.toString(thisYear - 2))));
            loadResets(resetFile(new File(dataDir.getParentFile(), Integer.toString(thisYear - 1))));
            loadResets(resetFile(new File(dataDir.getParentFile(), Integer.toString(thisYear))));
        }
        loadPointsPrevYear(pointsPrevYearFile(dataDir));
        loadPointsTwoYearsAgo(pointsTwoYearsAgoFile(dataDir));
    }

    /**
     * Each file-name helper takes the year from the first four characters of the given directory's
     * name, so a sibling directory yields its own year.
     */
    private File resetFile(File dataDir) {
        int yearNum = Integer.parseInt(dataDir.getName().substring(0, 4));
        return new File(dataDir, "MFZO_Reset_" + yearNum + ".txt");
    }

    private File pointsPrevYearFile(File dataDir) {
        int yearNum = Integer.parseInt(dataDir.getName().substring(0, 4));
        return new File(dataDir, "MFZO_Punkte_" + (yearNum - 1) + ".dat");
    }

    private File pointsTwoYearsAgoFile(File dataDir) {
        int yearNum = Integer.parseInt(dataDir.getName().substring(0, 4));
        return new File(dataDir, "MFZO_Punkte_" + (yearNum - 2) + ".dat");
    }

    private File admissionFile(File dataDir) {
        int yearNum = Integer.parseInt(dataDir.getName().substring(0, 4));
        return new File(dataDir, "MFZO_Zulassung_" + yearNum + ".dat");
    }

    private void loadPointsPrevYear(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        // Data files are read as ISO-8859-1, while the configuration readers in this package use
        // UTF-8.
        try (Reader rd = new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1)) {
            parsePointsPrevYear(rd);
        }
    }

    private void loadPointsTwoYearsAgo(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        try (Reader rd = new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1)) {
            parsePointsTwoYearsAgo(rd);
        }
    }

    private void loadResets(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        try (Reader rd = new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1)) {
            parseResets(rd);
        }
    }

    private List<String> readLines(Reader rd) throws IOException {
        BufferedReader reader = new BufferedReader(rd);
        List<String> lines = new ArrayList<>();
        String line = reader.readLine();
        while (line != null) {
            lines.add(line);
            line = reader.readLine();
        }
        return lines;
    }

    private void parsePointsPrevYear(Reader rd) throws IOException {
        pointsPrevYear.clear();
        for (String line : readLines(rd)) {
            line = line.trim();
            if (line.startsWith("SPLG") || line.isEmpty()) {
                // header or empty line, skip
            } else if (line.startsWith("#")) {
                // skip
            } else {
                // Columns past the third are ignored. The points column must parse as a Java float
                // with a dot decimal, such as 12.5; otherwise NumberFormatException ends the
                // constructor.
                String[] parts = line.split(";");
                if (parts.length < 3) {
                    // bad data line, skip
                } else {
                    String gln = parts[0];
                    String splgName = parts[1];
                    float points = Float.parseFloat(parts[2]);
                    if (!pointsPrevYear.containsKey(splgName))
                        pointsPrevYear.put(splgName, new HashMap<String, Float>());
                    // A GLN repeated for the same SPLG keeps its last value.
                    pointsPrevYear.get(splgName).put(gln, points);
                }
            }
        }
    }

    /**
     * Same format and keying as parsePointsPrevYear, but it fills the two-years-ago map.
     */
    private void parsePointsTwoYearsAgo(Reader rd) throws IOException {
        pointsTwoYearsAgo.clear();
        for (String line : readLines(rd)) {
            line = line.trim();
            if (line.startsWith("SPLG") || line.isEmpty()) {
                // header or empty line, skip
            } else if (line.startsWith("#")) {
                // skip
            } else {
                String[] parts = line.split(";");
                if (parts.length < 3) {
                    // bad data line, skip
                } else {
                    String gln = parts[0];
                    String splgName = parts[1];
                    float points = Float.parseFloat(parts[2]);
                    if (!pointsTwoYearsAgo.containsKey(splgName))
                        pointsTwoYearsAgo.put(splgName, new HashMap<String, Float>());
                    pointsTwoYearsAgo.get(splgName).put(gln, points);
                }
            }
        }
    }

    private void parseResets(Reader rd) throws IOException {
        for (String line : readLines(rd)) {
            line = line.trim();
            if (line.startsWith("SPLG") || line.isEmpty()) {
                // header or empty line, skip
            } else if (line.startsWith("#")) {
                // skip
            } else {
                String[] parts = line.split(";");
                if (parts.length < 2) {
                    // bad data line, skip
                } else {
                    String gln = parts[0];
                    String splgName = parts[1];
                    if (!resets.containsKey(splgName))
                        resets.put(splgName, new HashSet<String>());
                    resets.get(splgName).add(gln);
                }
            }
        }
    }

    private void parseAdmissions(Reader rd) throws IOException {
        // Both maps start empty, and a repeated GLN and SPLG pair collapses in the sets.
        admitted.clear();
        probeAdmitted.clear();
        for (String line : readLines(rd)) {
            line = line.trim();
            if (line.startsWith("SPLG") || line.isEmpty()) {
                // header or empty line, skip
            } else if (line.startsWith("#")) {
                // skip
            } else {
                String[] parts = line.split(";");
                if (parts.length < 2) {
                    // bad data line, skip
                } else {
                    String gln = parts[0];
                    String splgName = parts[1];
                    // add to admitted set
                    if (!admitted.containsKey(gln))
                        admitted.put(gln, new HashSet<String>());
                    admitted.get(gln).add(splgName);
                    // analyze third column
                    if (parts.length > 2 && parts[2].equalsIgnoreCase("probe")) {
                        if (!probeAdmitted.containsKey(gln))
                            probeAdmitted.put(gln, new HashSet<String>());
                        probeAdmitted.get(gln).add(splgName);
                    }
                }
            }
        }
    }

    private void loadAdmissions(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        try (Reader rd = new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1)) {
            parseAdmissions(rd);
        }
    }

    private void parseProbeNextYear(Reader rd) throws IOException {
        probeNext.clear();
        for (String line : readLines(rd)) {
            line = line.trim();
            if (line.startsWith("SPLG") || line.isEmpty()) {
                // header or empty line, skip
            } else if (line.startsWith("#")) {
                // skip
            } else {
                String[] parts = line.split(";");
                if (parts.length < 2) {
                    // bad data line, skip
                } else {
                    String gln = parts[0];
                    String splgName = parts[1];
                    // analyze third column
                    if (parts.length > 2 && parts[2].equalsIgnoreCase("probe")) {
                        if (!probeNext.containsKey(gln))
                            probeNext.put(gln, new HashSet<String>());
                        probeNext.get(gln).add(splgName);
                    }
                }
            }
        }
    }

    private void loadProbeNextYear(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        try (Reader rd = new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1)) {
            parseProbeNextYear(rd);
        }
    }

    /**
     * Only the admissions file decides this; points or resets alone do not count as data.
     */
    public boolean hasData() {
        return !admitted.isEmpty();
    }

    public boolean isAdmitted(String gln, String splgName) {
        if (!admitted.containsKey(gln))
            return false;
        else
            return admitted.get(gln).contains(splgName);
    }

    /**
     * A reset for the pair decides first. Otherwise the pair counts only if points from two years
     * back exist for it, whatever their value, and last year's points are not consulted. Example:
     * for a 2020 directory, SPLG_Y points for 123 in the 2018 file and no reset give true.
     */
    public boolean isCountable(String gln, String splgName) {
        if (this.resets.containsKey(splgName) && this.resets.get(splgName).contains(gln))
            return false;
        if (!this.pointsTwoYearsAgo.containsKey(splgName))
            return false;
        if (!this.pointsTwoYearsAgo.get(splgName).containsKey(gln))
            return false;
        return true;
    }

}
