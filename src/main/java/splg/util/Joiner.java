/*
 * Joins values into one delimited string, with a semicolon as the default delimiter.
 */
package splg.util;

public class Joiner {
    public static String join(String delimiter, Object... data) {
        StringBuilder joined = new StringBuilder();
        for (Object item : data) {
            if (item != null) {
                joined.append(item.toString());
            }
            // The delimiter follows every item, null ones included, and the last one is cut off
            // below, so a, null, c gives a;;c.
            joined.append(delimiter);
        }
        if (joined.length() > 0) {
            joined.setLength(joined.length() - delimiter.length());
        }
        return joined.toString();
    }

    public static String join(Object... data) {
        return Joiner.join(";", data);
    }
}
