package splg.util;

public class CodeFormatter {
    /**
     * Puts a dot after every two characters, so "815111" gives "81.51.11".
     */
    public static String formatChop(String code) {
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 2 == 0) {
                formatted.append('.');
            }
            formatted.append(code.charAt(i));
        }
        return formatted.toString();
    }

    /**
     * Puts a dot after the third character of a longer code, so "J189" gives "J18.9".
     */
    public static String formatIcd(String code) {
        if (code.length() <= 3) {
            return code;
        }
        return code.substring(0, 3) + "." + code.substring(3);
    }
}
