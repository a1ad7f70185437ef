/*
 * Returns the first two characters of a text made of two non-digits followed by two digits, e.g.
 * "ZH01" gives "ZH", and an empty string for any other text.
 */
package splg.data.falldaten;

public class CantonCodeParser {
    public static String parseCantonCode(String text) {
        String cantonPrefix = "";
        if (text.matches("^\\D\\D\\d\\d$")) {
            cantonPrefix = text.substring(0, 2);
        }
        return cantonPrefix;
    }
}
