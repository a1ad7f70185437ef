/*
 * Keeps a fixed table of numeric outcomes of the LA check, each with a short symbolic text and an
 * optional description. The static block builds the table once, and get looks entries up by
 * number. Because both constructors are private, only the registered instances exist.
 */
package splg.output.grouper;

import java.util.HashMap;
import java.util.Map;

public class LactrlCode {
    private int code;
    private String text;
    private String desc;

    // hierin werden alle gültigen Codes gespeichert.
    private static Map codes = new HashMap();

    static {
        // The keys are the codes autoboxed to Integer, and get(int) boxes its argument the same
        // way, so lookups match. A repeated number would replace the earlier entry.
        addCode(new LactrlCode(0, "LA_OK", "LA für SPLG vorhanden"));
        addCode(new LactrlCode(10, "LA_OK_ALTERNATIV", "Primäre SPLG ist Verstoss, gleiche Regel führt aber zu alternative SPLG, für welche LA vorhanden."));   // gleiche Hauptregel ergibt SPLG, welche innerhalb LA der Behandlungen liegen
        addCode(new LactrlCode(11, "LA_OK_AMBULANT", "Kein Verstoss, relevante Behandlung wurde ambulant durchgeführt"));
        addCode(new LactrlCode(12, "LA_OK_LIGHT", "Kein Verstoss (ICD-only)"));
        addCode(new LactrlCode(30, "LA_VERSTOSS", "Verstoss, kein LA für primäre SPLG"));
        addCode(new LactrlCode(40, "LA_VERSTOSS_ALTERNATIV", "Für primäre SPLG ist LA vorhanden, einzelne Behandlung war aber ausserhalb LA"));  // LA wie vorgesehenen, einzelne Behandlung passt aber nicht
        addCode(new LactrlCode(41, "LA_VERSTOSS_BPM", "Nur für elektive Spitäler: Verstoss, da einzelne Behandlung BPM betrifft"));   // LA ok, aber durch BPM nicht möglich
        addCode(new LactrlCode(42, "LA_VERSTOSS_BPE", "Nur für elektive Spitäler: Verstoss, da für BPE keine LA"));   // LA ok, aber durch BPE nicht möglich
        addCode(new LactrlCode(50, "LA_VERSTOSS_KIN", "Liegt eine Behandlung vor, für die der Patient zu jung war?"));
        addCode(new LactrlCode(60, "LA_VERSTOSS_PRIMARY_OP", "Liegt eine Behandlung vor, für die der Erstoperateur nicht zugelassen ist?"));
        addCode(new LactrlCode(61, "LA_VERSTOSS_SECONDARY_OP", "Liegt eine Behandlung vor, für die der Zweitoperateur zugelassen ist?"));
        // Registered without a description; the two-argument constructor sets desc to an empty
        // string, so getDesc returns "" rather than null here.
        addCode(new LactrlCode(99, "LA_UNBEKANNT"));
    }

    private static void addCode(LactrlCode code) {
        codes.put(code.getCode(), code);
    }

    public static LactrlCode get(int code) {
        // Returns null for any number not in the table, such as 20.
        return (LactrlCode)codes.get(code);
    }

    private LactrlCode(int code, String text) {
        this.code = code;
        this.text = text;
        desc = "";
    }

    private LactrlCode(int code, String text, String desc) {
        this.code = code;
        this.text = text;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Only code 0 counts as OK; codes 10, 11 and 12 return false despite their LA_OK texts.
     */
    public boolean isOK() {
        return code == 0;
    }

    public String toString() {
        // Writes the bare number, for example "30", not the symbolic text.
        return Integer.toString(getCode());
    }
}
