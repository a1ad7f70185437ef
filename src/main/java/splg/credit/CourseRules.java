/*
 * Loads per-organizer rules from a text file and checks a course's entries against them. Each rule
 * is an OrRule whose alternatives are AndRules built from quoted CSV lines.
 */
package splg.credit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import splg.util.csv.CsvLine;

public class CourseRules {

    private Map<String, OrRule> rules = new HashMap<String, OrRule>();

    public CourseRules(File f) throws IOException {
        if (f == null || !f.exists())
            return;

        try (Reader isr = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            parseRules(isr);
        }
    }

    private void parseRules(Reader rd) throws IOException {
        BufferedReader reader = new BufferedReader(rd);
        String line = reader.readLine();
        String currentRule = null;
        OrRule currentOr = null;
        while (line != null) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) {
                // comment or empty line, skip
            } else if (!line.startsWith("\"")) {
                // An unquoted line names a new rule, and the quoted lines below it become its
                // alternatives. A repeated name replaces the earlier rule. Example: "X" followed
                // by "a","b" and by "c" accepts a course with entries a and b, or with c.
                currentRule = line;
                currentOr = new OrRule();
                rules.put(currentRule, currentOr);
            } else {
                currentOr.addAlternative(CsvLine.parseLine(line));
            }
            line = reader.readLine();
        }
    }

    public boolean matches(Course course, String organizer, int year, boolean isProbeAdmitted) {
        // An organizer without a rule accepts every course. The key is the organizer argument, not
        // the course's own organizer.
        String key = organizer;
        if (!rules.containsKey(key))
            return true;
        OrRule rule = rules.get(key);
        return rule.matches(course.getEntries(), year);
    }

    public boolean hasRules() {
        return !rules.isEmpty();
    }

}
