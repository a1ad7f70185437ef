package splg.data.falldaten;

public class CodeConverter {
    /**
     * A number comes back as its whole part without leading zeros, so "0250" gives "250", "12.0"
     * gives "12" and "0000" gives "0". Anything else, "" or "38+2" for example, is returned as is.
     */
    public static String convert(String value) {
        if (!value.matches("^\\d+(\\.\\d*)?$"))
            return value;
        return value.replaceFirst("\\..*$", "").replaceFirst("^0+(?=\\d)", "");
    }
}
