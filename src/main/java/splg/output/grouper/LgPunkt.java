package splg.output.grouper;

import java.util.Locale;

/**
 * Punkte eines Operateurs für eine LG, als Zeichenfolge LG*Punkte, z.B. URO1*0.5.
 */
public class LgPunkt {
    private String lg;
    private double punkte;

    public LgPunkt(String lg, double punkte) {
        this.lg = lg;
        this.punkte = punkte;
    }

    /**
     * Liest die Form von toString; die LG endet am letzten '*'.
     */
    public static LgPunkt parse(String s) {
        int p = s.lastIndexOf('*');
        return new LgPunkt(s.substring(0, p), Double.parseDouble(s.substring(p + 1)));
    }

    public String getLg() {
        return lg;
    }

    public double getPunkte() {
        return punkte;
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s*%.1f", lg, punkte);
    }
}
