/*
 * Joins statistikfall, behandlungsart and tarifsystem with colons into a key, with null fields
 * left blank, and returns "-" when all three are null or empty.
 */
package splg.data.falldaten;

public class CaseKeyBuilder {
    public static String buildKey(Falldaten fall) {
        String key = (fall.statistikfall + ":" + fall.behandlungsart + ":" + fall.tarifsystem).replace("null", "");
        if (key.equals("::"))
            return "-";
        return key;
    }
}
