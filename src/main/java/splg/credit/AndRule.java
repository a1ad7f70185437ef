/*
 * Matches when every key has at least one entry whose GLN equals it, ignoring case, and which
 * falls no later than the given year. With no keys it always matches.
 */
package splg.credit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AndRule {

    private List<String> keys = new ArrayList<String>();

    public void addKey(String key) {
        keys.add(key);
    }

    public boolean matches(List<LgGroup> entries, int year) {
        for (String key : keys) {
            boolean found = false;
            for (LgGroup entry : entries) {
                if (matchesEntry(key, entry, year)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesEntry(String key, LgGroup entry, int year) {
        if (!entry.getGln().equalsIgnoreCase(key)) {
            return false;
        }
        // Dated entries are compared by calendar year in the default time zone, and undated ones,
        // such as implied entries with term 0, by term. Example: year 2015 accepts date 10.12.2015
        // or term 2014, but not term 2016.
        Date date = entry.getDate();
        if (date == null)
            return entry.getTerm() <= year;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) <= year;
    }

    @Override
    public String toString() {
        return "RuleAnd [" + keys + "]";
    }
}
