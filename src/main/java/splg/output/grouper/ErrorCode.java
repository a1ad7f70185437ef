/*
 * Defines a fixed registry of grouper status codes. The static block creates every instance
 * through the private constructor and stores it in a map keyed by its code string, where get looks
 * it up. Each code has a text, a priority taken from its digits and a kind taken from its first
 * letter. Instances compare and hash by code alone.
 */
package splg.output.grouper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Mögliche Fehlercodes.
 */
public class ErrorCode implements Comparable<ErrorCode> {
    /**
     * Code string such as "w31": the first letter gives the kind, and the rest gives the priority.
     */
    private String code;
    private String text;

    // hierin werden alle gültigen Codes gespeichert.
    private static Map codes = new HashMap();

    static {
        // Entries are keyed by code, so their order does not matter; a repeated code string would
        // replace the earlier entry.
        addCode(new ErrorCode("0", "Fehlerfrei"));
        addCode(new ErrorCode("w10", "Mind. ein CHOP-Code ist als \"nnb\" gekennzeichnet."));
        addCode(new ErrorCode("w11", "Alter in Jahren liegt nicht zwischen 0 und 200."));
        addCode(new ErrorCode("w12", "Alter in Tagen liegt nicht zwischen 1 und 365."));
        addCode(new ErrorCode("w13", "Schwangerschaftswoche liegt nicht zwischen 0 und 52."));
        addCode(new ErrorCode("w14", "Geburtsgewicht liegt nicht zwischen 250g und 20kg."));
        addCode(new ErrorCode("w15", "Dauer manueller Beatmung liegt nicht zwischen 0 und 10'000h."));
        addCode(new ErrorCode("w21", "Das Alter in Tagen wird nur bei Patienten unter einem Jahr benutzt. Ansonsten ist das Feld 0."));
        addCode(new ErrorCode("w30", "Kein CHOP- oder ICD-Code ist relevant für eine Einteilung."));
        addCode(new ErrorCode("w31", "Hauptdiagnose fehlt."));
        addCode(new ErrorCode("w32", "Nicht genügend Informationen für eine Einteilung."));
        addCode(new ErrorCode("w40", "Mehr als zwei Operierende pro Behandlung kodiert."));
        addCode(new ErrorCode("w41", "Operierende syntaktisch falsch kodiert."));
        addCode(new ErrorCode("e1001", "Unvollständiger Fall. Diagnosen und Behandlungen leer."));
    }

    private static void addCode(ErrorCode code) {
        codes.put(code.getCode(), code);
    }

    /**
     * Gibt den ErrorCode zurück, falls code identifizierte, sonst null.
     */
    public static ErrorCode get(String code) {
        // Returns null for any string not registered, including other casings such as "W10",
        // because the map lookup is case-sensitive.
        return (ErrorCode)codes.get(code);
    }

    private ErrorCode(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * "w31" gives 31 and "e1001" gives 1001, so the one error shown outranks every warning; "0"
     * has no prefix and is handled first.
     */
    public int getPriority() {
        if (code.equals("0")) {
            return 0;
        } else {
            return Integer.parseInt(code.substring(1));
        }
    }

    public boolean isOK() {
        return code.equals("0");
    }

    public boolean isWarning() {
        return code.toLowerCase().startsWith("w");
    }

    public boolean isError() {
        return code.toLowerCase().startsWith("e");
    }

    public String toString() {
        return getCode();
    }

    public int compareTo(ErrorCode o) {
        // The arguments are swapped so that sorting puts the highest priority first: e1001 comes
        // before w31, and "0" comes last.
        return Integer.compare(o.getPriority(), getPriority()); // reversed order
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ErrorCode errorCode = (ErrorCode) o;
        return Objects.equals(code, errorCode.code);
    }

    public int hashCode() {
        return Objects.hash(code);
    }
}
