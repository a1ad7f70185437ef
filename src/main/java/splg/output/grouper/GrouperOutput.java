/*
 * Holds one grouping result for a case and converts it to and from a semicolon-separated line, and
 * also writes it as XML or JSON. A result is built either by a constructor plus the chained add
 * methods, or by parse, which reads the same column layout that toString writes. getMfzoString
 * packs the operator points and mfzo codes into the single column that parse splits apart again.
 * The getters return the internal lists themselves, so changes made through them appear in every
 * later output.
 */
package splg.output.grouper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import splg.util.Joiner;
import splg.util.ListParser;

public class GrouperOutput {
    private String fallid;
    private String splg;
    /**
     * The single-SPLG constructor and parse store just splg here; only the collection constructor
     * can hold several.
     */
    private List allSplgs = new ArrayList();

    private List quer = new ArrayList();  // alle
    private int stsl;
    private int lactrl;                 // LA-Ctrl
    private String lactrlCode;          // LA-Ctrl-Details
    private List mfz = new ArrayList(); // alle
    /**
     * Holds MfzOperateur objects, each an operator with its LG points, while mfzo holds plain code
     * strings.
     */
    private List mfzoPunkte = new ArrayList();
    private List mfzo = new ArrayList();
    private String notes;
    private String zusatz = "";
    private ErrorCode errorcode;
    /**
     * Whenever this list is non-empty, toXML and toJSON write it instead of errorcode.
     */
    private List allErrorcodes = new ArrayList();

    public GrouperOutput() {}

    public GrouperOutput(String fallid, String splg, Collection allSplgs, int stsl, int lactrl, String lactrlCode, String notes, String zusatz, ErrorCode errorcode, Collection allErrorcodes) {
        this.fallid = fallid;
        this.splg = splg;
        this.allSplgs.addAll(allSplgs);
        this.stsl = stsl;
        this.lactrl = lactrl;
        this.lactrlCode = lactrlCode;
        this.notes = notes;
        this.zusatz = zusatz;
        // A null error code becomes the registered "0" code, so errorcode is not null after this
        // constructor.
        this.errorcode = errorcode == null ? ErrorCode.get("0") : errorcode;
        this.allErrorcodes.addAll(allErrorcodes);
    }

    public GrouperOutput(String fallid, String splg, int stsl, int lactrl, String lactrlCode, String notes, String zusatz, ErrorCode errorcode) {
        this.fallid = fallid;
        this.splg = splg;
        this.allSplgs.add(splg);
        this.stsl = stsl;
        this.lactrl = lactrl;
        this.lactrlCode = lactrlCode;
        this.notes = notes;
        this.zusatz = zusatz;
        this.errorcode = errorcode == null ? ErrorCode.get("0") : errorcode;
        // Adds the defaulted field rather than the argument, so the list holds the "0" code
        // instead of null when no code was given.
        this.allErrorcodes.add(this.errorcode);
    }

    public GrouperOutput addQuer(String quer) {
        this.quer.add(quer);
        return this;
    }

    public GrouperOutput addMfz(String mfz) {
        this.mfz.add(mfz);
        return this;
    }

    public GrouperOutput addMfzo(String mfzo) {
        this.mfzo.add(mfzo);
        return this;
    }

    /**
     * Each call creates a new MfzOperateur, so calling twice with the same GLN adds two separate
     * entries.
     */
    public GrouperOutput addMfzOperateur(String gln, LgPunkt... splgPunkte) {
        MfzOperateur op = new MfzOperateur(gln);
        for (LgPunkt splgPunkt: splgPunkte) {
            op.addSPLG(splgPunkt);
        }
        mfzoPunkte.add(op);
        return this;
    }

    public String toString() {
        // The argument order fixes the fourteen columns that parse expects: fallid, splg, stsl,
        // lactrl, lactrlCode, mfz, the mfzo string, notes, three empty columns, errorcode at index
        // 11, zusatz and quer.
        return Joiner.join(";", fallid, getSplg(), stsl, getLactrl(), getLactrlCode(), getMfz(), getMfzoString(), getNotes(), "", "", "", getErrorcode(), getZusatz(), getQuer());
    }

    public String toXML() {
        StringBuilder b = new StringBuilder();
        b.append("<grouperoutput>\r\n");
        b.append(" <fallid>").append(esc_xml(fallid)).append("</fallid>\r\n");
        b.append(" <splg>").append(esc_xml(getSplg())).append("</splg>\r\n");
        b.append(" <stsl>").append(stsl).append("</stsl>\r\n");
        b.append(" <lactrl>").append(getLactrl()).append("</lactrl>\r\n");
        b.append(" <lactrlcodes>").append(esc_xml(getLactrlCode())).append("</lactrlcodes>\r\n");
        for (String s : (List<String>)mfz) {
            b.append(" <mfzs>").append(esc_xml(s)).append("</mfzs>\r\n");
        }
        for (String s : (List<String>)mfzo) {
            b.append(" <mfzo>").append(esc_xml(s)).append("</mfzo>\r\n");
        }
        for (MfzOperateur mfzop : (List<MfzOperateur>)mfzoPunkte) {
            for (LgPunkt splgpunkte : (List<LgPunkt>) mfzop.getSplgpunkte()) {
                // Writes one element per point, so an operator without points writes nothing.
                // Locale.ENGLISH with one decimal keeps the separator a dot: 3.14159 becomes "3.1"
                // whatever the default locale is.
                b.append(" <mfzopunkte gln=\"").append(esc_xml(mfzop.getGln()) + "\" lg=\"" + esc_xml(splgpunkte.getLg())).append("\">");
                b.append(String.format(Locale.ENGLISH, "%.1f", splgpunkte.getPunkte()));
                b.append("</mfzopunkte>\r\n");
            }
        }
        for (String s : (List<String>)quer) {
            b.append(" <quer>").append(esc_xml(s)).append("</quer>\r\n");
        }
        b.append(" <notes>").append(esc_xml(getNotes())).append("</notes>\r\n");
        b.append(" <zusatz>").append(esc_xml(getZusatz())).append("</zusatz>\r\n");
        b.append(" <errors>\r\n");
        for (ErrorCode errorCode: (List<ErrorCode>)allErrorcodes) {
            b.append(" <error code=\"").append(esc_xml(errorCode.getCode())).append("\">").append( esc_xml(errorCode.getText())).append("</error>\r\n");
        }
        // Falls back to the single errorcode, so the errors element is never left empty.
        if (allErrorcodes.isEmpty()) {
            b.append("  <error code=\"").append(esc_xml(getErrorcode().getCode())).append("\">").append( esc_xml(getErrorcode().getText())).append("</error>\r\n");
        }
        b.append(" </errors>\r\n");
        b.append("</grouperoutput>\r\n");
        return b.toString();
    }

    public String toJSON() {
        StringBuilder b = new StringBuilder();
        b.append("{\r\n");
        b.append("\"fallid\": \"").append(esc_json(fallid)).append("\",\r\n");
        b.append("\"splg\": \"").append(esc_json(getSplg())).append("\",\r\n");
        b.append("\"stsl\": ").append(stsl).append(",\r\n");
        b.append("\"lactrl\": ").append(getLactrl()).append(",\r\n");
        b.append("\"lactrlcodes\": \"").append(esc_json(getLactrlCode())).append("\",\r\n");
        b.append("\"mfzs\": [");
        for (String s : (List<String>)mfz) {
            b.append("\"").append(esc_json(s)).append("\", ");
        }
        if (mfz.size() > 0) {
            // letztes Komma entfernen
            b.setLength(b.length() - 2);
        }
        b.append("],\r\n");
        b.append("\"mfzo\": [");
        for (String s : (List<String>)mfzo) {
            b.append("\"").append(esc_json(s)).append("\", ");
        }
        if (mfzo.size() > 0) {
            // letztes Komma entfernen
            b.setLength(b.length() - 2);
        }
        b.append("],\r\n");
        b.append("\"mfzopunkte\": [\r\n");
        for (MfzOperateur mfzop : (List<MfzOperateur>)mfzoPunkte) {
            for (LgPunkt splgpunkte : (List<LgPunkt>) mfzop.getSplgpunkte()) {
                b.append(" [\"").append(esc_json(mfzop.getGln())).append("\", \"").append(esc_json(splgpunkte.getLg())).append("\", ").append(String.format(Locale.ENGLISH, "%.1f", splgpunkte.getPunkte())).append("],\r\n");
            }
        }
        // Every point line ends in "],\r\n", so the end of the buffer shows whether any were
        // written. With none, the buffer still ends in the opening "[\r\n", which becomes
        // "[],\r\n". Otherwise the last ",\r\n" is cut, leaving "]", and the list is closed on its
        // own line.
        if (b.toString().endsWith("[\r\n")) {
            b.setLength(b.length()-2);
            b.append("],\r\n");
        } else if (b.toString().endsWith("],\r\n")) {
            b.setLength(b.length()-3);
            b.append("\r\n");
            b.append("],\r\n");
        }
        b.append("\"quer\": [");
        for (String s : (List<String>)quer) {
            b.append("\"").append(esc_json(s)).append("\", ");
        }
        if (quer.size() > 0) {
            // letztes Komma entfernen
            b.setLength(b.length() - 2);
        }
        b.append("],\r\n");
        b.append("\"notes\": \"").append(esc_json(getNotes())).append("\",\r\n");
        b.append("\"zusatz\": \"").append(esc_json(getZusatz())).append("\",\r\n");
        b.append("\"errors\": [");
        for (ErrorCode errorCode: (List<ErrorCode>)allErrorcodes) {
            b.append("{\"code\": \"").append(esc_json(errorCode.getCode())).append("\", \"text\": \"").append(esc_json(errorCode.getText())).append("\"}, ");
        }
        if (allErrorcodes.isEmpty()) {
            b.append("{\"code\": \"").append(esc_json(getErrorcode().getCode())).append("\", \"text\": \"").append(esc_json(getErrorcode().getText())).append("\"}, ");
        }
        // Always removes a trailing ", ", because the loop or the fallback above writes at least
        // one entry.
        b.setLength(b.length()-2);
        b.append("]\r\n");
        b.append("}\r\n");
        return b.toString();
    }


    /**
     * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
     * for a quote would be doubled as well, turning the quote into \\" and ending the JSON string
     * early.
     */
    private String esc_json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    /**
     * & is replaced first so that the ampersands of the entities added afterwards are not escaped
     * again; otherwise a < would end up as &amp;lt;.
     */
    private String esc_xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the layout that toString writes. String.split drops trailing empty strings, so an
     * empty zusatz and quer can shorten the array, which is why those two columns are read only
     * when present.
     */
    public static GrouperOutput parse(String s) {
        GrouperOutput go = new GrouperOutput();
        String[] tokens = s.split(";");
        int p0 = 0;
        go.fallid = tokens[p0];
        go.splg = tokens[++p0];
        go.allSplgs.add(go.splg);
        go.stsl = Integer.parseInt(tokens[++p0]);
        go.lactrl = Integer.parseInt(tokens[++p0]);
        go.lactrlCode = tokens[++p0];
        go.mfz.addAll(ListParser.parse(",", tokens[++p0]));
        List mfzoParts = ListParser.parse(",", tokens[++p0]);
        if (mfzoParts.isEmpty()) {
            // With no parts, mfzo becomes an immutable empty list rather than a fresh ArrayList.
            go.mfzo = Collections.emptyList();
        } else {
            // letzter Eintrag enthält die mfzo-Codes, durch ':' getrennt
            go.mfzo = ListParser.parse(":", (String) mfzoParts.get(mfzoParts.size() - 1));
        }
        // alle übrigen Einträge sind MfzOperateure
        for (String str : (List<String>) (mfzoParts.isEmpty() ? Collections.<String>emptyList() : mfzoParts.subList(0, mfzoParts.size() - 1))) {
            // Each leading element is read by MfzOperateur.parse, the inverse of the
            // MfzOperateur.toString output that getMfzoString writes.
            go.mfzoPunkte.add(MfzOperateur.parse(str));
        }
        go.notes = tokens[++p0];
        // Skips the three empty columns written after notes, moving the index from notes at 7 to
        // the error code at 11.
        p0+=4;
        // An unregistered code yields null here, and that null is also added to allErrorcodes.
        go.errorcode = ErrorCode.get(tokens[p0]);
        go.allErrorcodes.add(go.errorcode);
        p0++;
        if (tokens.length > p0) {
            go.zusatz = tokens[p0];
        }
        p0++;
        if (tokens.length > p0) {
            go.quer.addAll(ListParser.parse(",", tokens[p0]));
        }
        return go;
    }

    public String getFallid() {
        return fallid;
    }

    public String getSplg() {
        return splg;
    }

    public List getAllSplgs() {
        return allSplgs;
    }

    public int getStsl() {
        return stsl;
    }

    public int getLactrl() {
        return lactrl;
    }

    public String getLactrlCode() {
        return lactrlCode;
    }

    public List getMfz() {
        return mfz;
    }

    public List getMfzoPunkte() {
        return mfzoPunkte;
    }

    public List getMfzo() {
        return mfzo;
    }

    public List getQuer() {
        return quer;
    }

    public String getNotes() {
        return notes;
    }

    public String getZusatz() {
        return zusatz;
    }

    public ErrorCode getErrorcode() {
        return errorcode;
    }

    public List getAllErrorcodes() {
        return allErrorcodes;
    }

    /**
     * Konvertiert mfzoPunkte und mfzo in eine Zeichenfolge.
     * Leere Listen: [[]]
     */
    public String getMfzoString() {
        // Example: an operator rendering as "[]200" plus codes A and B gives "[[]200,[A:B]]".
        // Operators always come first and the code list last, which is the order parse relies on
        // when it takes the final element as the codes.
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (MfzOperateur mfzOperateur : (List<MfzOperateur>) mfzoPunkte) {
            b.append(mfzOperateur.toString()).append(",");
        }
        b.append("[");
        for (String s : (List<String>)mfzo) {
            b.append(s).append(":");
        }
        // letzten Doppelpunkt entfernen
        if (b.toString().endsWith(":")) {
            b.setLength(b.length() - 1);
        }
        b.append("]"); // schliesst die mfzo-Liste
        b.append("]"); // schliesst die äussere Klammer
        return b.toString();
    }
}
