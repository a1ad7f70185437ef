/*
 * Parses a bracketed list such as [a, b] into its trimmed items.
 */
package splg.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListParser {
    /**
     * The delimiter is a regular expression passed to String.split, so a character such as | must
     * be escaped. Null, blank or [] input gives an empty unmodifiable list, and trailing empty
     * items are dropped, so [a,] gives only a.
     */
    public static List<String> parse(String delimiter, String list) {
        if (list == null) {
            return Collections.emptyList();
        }
        list = list.trim();
        if (list.equals("")) {
            return Collections.emptyList();
        }
        if (!list.startsWith("[")) {
            throw new IllegalArgumentException("List must start with [");
        }
        if (!list.endsWith("]")) {
            throw new IllegalArgumentException("List must end with ]");
        }
        list = list.substring(1, list.length() - 1);
        if (list.equals("")) {
            return Collections.emptyList();
        }
        List<String> parsed = new ArrayList<>();
        for (String s : list.split(delimiter)) {
            parsed.add(s.trim());
        }
        return parsed;
    }
}
