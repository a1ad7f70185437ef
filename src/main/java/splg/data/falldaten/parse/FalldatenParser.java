/*
 * Turns one semicolon-separated case record into a Falldaten object. Fixed positions fill single
 * fields, some through CodeConverter or small code mappings, while fields 11 and 12 hold
 * pipe-separated lists that addDiagnoses and addTreatments expand into ranked lists of fixed
 * length. Fields missing from the record stay unset or get fixed defaults such as "" or "-".
 */
package splg.data.falldaten.parse;

import java.util.regex.Pattern;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

public class FalldatenParser {

    public static Falldaten parse(final String s) {
        Falldaten d = new Falldaten();
        // The limit -1 keeps trailing empty fields so that positions stay stable. Fields 0 to 2
        // are read unconditionally, so the record needs at least three fields or indexing throws.
        String[] sp = s.split(";", -1);

        d.burnr = "";
        d.plz = "-";
        d.wohnkanton = "";
        d.statistikfall = "";
        d.behandlungsart = "";
        d.tarifsystem = "";

        d.fallid = sp[0];

        d.agey = sp[1];
        d.aged = sp[2];

        d.ssw = "";
        if (sp.length > 3) {
            String ggw = sp[3];
            // A field such as "a|b" fills both ggw and ssw from its two halves; without a pipe
            // only ggw is set and ssw keeps "".
            if (ggw.contains("|")) {
                // ggw|ssw pair
                String[] parts = ggw.split(Pattern.quote("|"), -1);
                d.ggw = CodeConverter.convert(parts[0]);
                d.ssw = CodeConverter.convert(parts[1]);
            } else {
                d.ggw = CodeConverter.convert(sp[3]);
            }
        }

        if (sp.length > 10) {
            d.dmb = CodeConverter.convert(sp[10]);
        }

        addDiagnoses(d, sp);
        addTreatments(d, sp);

        d.ave = "";
        d.weg = "";
        d.pccl = "";
        d.sn = "-";
        d.skz = "";
        d.drg = "";
        d.cw = "";
        d.mdc = "";
        d.ea = "";
        if (sp.length > 6) {
            // Only the value "06" sets ea, to "5"; any other value leaves it "".
            switch (sp[6]) {
                case "06":
                    d.ea = "5";
            }
        }
        if (sp.length > 9) {
            d.ad = sp[9];
        }
        d.ana = "";
        if (sp.length > 8) {
            // "06" becomes "6" and "07" becomes "0"; any other value leaves ana empty.
            switch (sp[8]) {
                case "06":
                    d.ana = "6";
                    break;
                case "07":
                    d.ana = "0";
                    break;
            }
        }
        if (sp.length > 7) {
            d.ed = sp[7];
        }
        d.mk = "";
        d.ei = "";
        d.gew = "";

        return d;
    }

    private static void addDiagnoses(Falldaten f,
                                     String[] sp) {

        if (sp.length <= 11)
            return;

        String[] parts = sp[11].split(Pattern.quote("|"), -1);
        // Always adds exactly 99 diagnoses ranked 0 to 98. Missing positions get code "", and list
        // items past the 99th are dropped. An empty field still splits into one empty item at rank
        // 0.
        for (int i = 0; i < 99; ++i) {
            if (i >= parts.length) {
                FalldatenDiagnose e = new FalldatenDiagnose();
                e.rang = i;
                e.code = "";
                f.diagnosen.add(e);
            } else {
                FalldatenDiagnose e = new FalldatenDiagnose();
                e.rang = i;
                e.code = parts[i];
                e.zusatz = "";
                f.diagnosen.add(e);
            }
        }
    }

    private static void addTreatments(Falldaten f,
                                     String[] sp) {

        if (sp.length <= 12)
            return;

        String[] parts = sp[12].split(Pattern.quote("|"), -1);
        // Each item reads "code:side:begin". For example "A:L:x|B" gives rank 0 with code A,
        // seitigkeit "2" and beginn x, and rank 1 with code B and empty side and begin. Ranks 2 to
        // 99 get code "".
        for (int i = 0; i < 100; ++i) {
            if (i >= parts.length) {
                FalldatenBehandlung e = new FalldatenBehandlung();
                e.rang = i;
                e.code = "";
                f.behandlungen.add(e);
            } else {
                String[] subParts = parts[i].split(":");
                FalldatenBehandlung e = new FalldatenBehandlung();
                e.rang = i;
                e.code = subParts.length > 0 ? subParts[0] : "";
                e.seitigkeit = subParts.length > 1 ? toLaterality(subParts[1]) : "";
                e.beginn = subParts.length > 2 ? subParts[2] : "";
                e.ambExt = "";
                e.op1 = "";
                e.op2 = "";
                f.behandlungen.add(e);
            }
        }
    }

    /**
     * Maps the side letters L, R and B to "2", "1" and "0"; anything else, null included, gives
     * "".
     */
    private static String toLaterality(String s) {
        if (s == null)
            return "";
        switch (s) {
            case "L":
                return "2";
            case "R":
                return "1";
            case "B":
                return "0";
            default:
                return "";
        }
    }
}
