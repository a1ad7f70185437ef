/*
 * Pairs an operator identifier with a list of LG points and converts it to and from the text form
 * "[point:point]id" used inside the grouper output line.
 */
package splg.output.grouper;

import java.util.ArrayList;
import java.util.List;

import splg.util.ListParser;

/**
 * Operateur (GLN) mit seinen LG-Punkten.
 */
public class MfzOperateur {
    private String gln;
    private List splgpunkte = new ArrayList();  // Typ LgPunkt

    public MfzOperateur(Object gln) {
        // Stores the argument's string form, so a null argument throws NullPointerException.
        this.gln = gln.toString();
    }

    public MfzOperateur addSPLG(String splg, double punkte) {
        splgpunkte.add(new LgPunkt(splg, punkte));
        return this;
    }

    public MfzOperateur addSPLG(LgPunkt lgpunkt) {
        splgpunkte.add(lgpunkt);
        return this;
    }

    /**
     * Liest Operateur ein, welcher folgende Struktur haben muss:
     * [Punkt:...:Punkt]GLN
     */
    public static MfzOperateur parse(String s) {
        // Splits at the first ']': "[a:b]7601" gives the id "7601" and the list part "[a:b]". A
        // bare "[]" means no points, so the list parser is skipped.
        int p1 = s.indexOf(']');
        MfzOperateur mfzoperateur = new MfzOperateur(s.substring(p1+1));
        String bracketsPart = s.substring(0, p1+1);
        if (!bracketsPart.equals("[]")) {
            List lgpunkte = ListParser.parse(":", bracketsPart);
            for (String lgpunkt : (List<String>) lgpunkte) {
                mfzoperateur.addSPLG(LgPunkt.parse(lgpunkt));
            }
        }
        return mfzoperateur;
    }

    public String getGln() {
        return gln;
    }

    public List getSplgpunkte() {
        return splgpunkte;
    }

    /**
     * Liefert eine Zeichenfolge in folgender Form:
     * [Punkt:Punkt]GLN (Punkte durch : getrennt)
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (LgPunkt punkt : (List<LgPunkt>) splgpunkte) {
            b.append(punkt.toString()).append(":");
        }
        // The trailing ':' is cut only when points were written, so an operator without points
        // renders as "[]" plus the id, the form that parse treats as empty.
        if (!splgpunkte.isEmpty()) {
            b.setLength(b.length() - 1);
        }
        b.append("]");
        b.append(gln);
        return b.toString();
    }
}
