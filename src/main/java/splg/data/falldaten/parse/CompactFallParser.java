package splg.data.falldaten.parse;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

/**
 * Parser for a positional, semicolon-separated fall line.
 *
 * <p>There are no {@code key=value} pairs — fields are positional.
 *
 * <p>Field positions (0-based):
 * <ul>
 *   <li>0: fallid</li>
 *   <li>1: agey</li>
 *   <li>2: aged</li>
 *   <li>3: ggw</li>
 *   <li>5: ea code</li>
 *   <li>6: ana code</li>
 *   <li>7: ad</li>
 *   <li>9: dmb</li>
 *   <li>10+: diagnoses (main diagnosis code at 10 with zusatz at 11, further codes from 12)</li>
 *   <li>110+: behandlungen ({@code code:seitigkeit:beginn:ambExt})</li>
 *   <li>211: ed</li>
 * </ul>
 */
public class CompactFallParser {

    /**
     * Parse a positional input line into a {@link Falldaten} object.
     *
     * @param falldaten  semicolon-separated input line
     * @return parsed {@link Falldaten} object with positional fields populated
     */
    public static Falldaten parseCompactInput(String falldaten) {
        // fallid, agey and aged are read without length checks, so a line needs at least three
        // fields.
        Falldaten fall = new Falldaten();
        String[] fieldArr = falldaten.split(";", -1); // -1 to preserve empty trailing fields

        // Fixed header fields
        fall.burnr = "";
        // Fields this format does not carry get fixed values: plz and sn are "-", the others are
        // empty.
        fall.plz = "-";
        fall.wohnkanton = "";
        fall.statistikfall = "";
        fall.behandlungsart = "";
        fall.tarifsystem = "";

        fall.fallid = fieldArr[0];
        fall.agey = fieldArr[1];
        fall.aged = fieldArr[2];
        fall.ssw = "";
        if(fieldArr.length > 3) {
            fall.ggw = CodeConverter.convert(fieldArr[3]);
        }
        if(fieldArr.length > 9) {
            fall.dmb = CodeConverter.convert(fieldArr[9]);
        }

        addDiagnosisSlots(fall, fieldArr);
        addProcedureSlots(fall, fieldArr);

        fall.ave = "";
        fall.weg = "";
        fall.pccl = "";
        fall.sn = "-";
        fall.skz = "";
        fall.drg = "";
        fall.cw = "";
        fall.mdc = "";
        fall.ea = "";
        if(fieldArr.length > 5) {
            // Only "06" maps, to ea "5". Any other value, including an empty field, leaves ea
            // empty.
            switch(fieldArr[5]) {
                case "06":
                    fall.ea = "5";
                    break;
            }
        }
        if(fieldArr.length > 7) {
            fall.ad = fieldArr[7];
        }
        fall.ana = "";
        if(fieldArr.length > 6) {
            // Only "06" and "07" map, to ana "6" and "0". Anything else leaves ana empty.
            switch(fieldArr[6]) {
                case "06":
                    fall.ana = "6";
                    break;
                case "07":
                    fall.ana = "0";
                    break;
            }
        }
        if(fieldArr.length > 211) {
            fall.ed = fieldArr[211];
        }
        fall.mk = "";
        fall.ei = "";
        fall.gew = "";
        // freiwilligkeit not available in compact format
        return fall;
    }

    /**
     * Adds 99 {@link FalldatenDiagnose} slots from positional fields.
     * Slot 0: fieldArr[10] for code and fieldArr[10+1] for zusatz.
     * Each diagnose: fieldArr[10 + i + (i>0 ? 1 : 0)]
     */
    private static void addDiagnosisSlots(Falldaten fall, String[] fieldArr) {
        for(int i = 0; i < 99; i++) {
            // Field 11 holds the main diagnosis zusatz, so from i = 1 the index skips it: i=0
            // reads 10, i=1 reads 12, i=98 reads 109. The 99 slots end just before the procedures
            // at 110.
            int slotIdx = 10 + i + (i > 0 ? 1 : 0);
            if(slotIdx >= fieldArr.length) {
                FalldatenDiagnose diag = new FalldatenDiagnose();
                diag.rang = i;
                diag.code = "";
                fall.diagnosen.add(diag);
                continue;
            }
            FalldatenDiagnose diag = new FalldatenDiagnose();
            diag.rang = i;
            diag.code = fieldArr[slotIdx];
            if(i == 0 && fieldArr.length > slotIdx + 1 && !fieldArr[slotIdx + 1].isEmpty()) {
                diag.zusatz = fieldArr[slotIdx + 1];
            } else {
                diag.zusatz = "";
            }
            fall.diagnosen.add(diag);
        }
    }

    /**
     * Adds 100 {@link FalldatenBehandlung} slots from positional fields.
     * Each behandlung: fieldArr[110 + i]
     * Parsed as {@code code:seitigkeit:beginn:ambExt}
     */
    private static void addProcedureSlots(Falldaten fall, String[] fieldArr) {
        for(int i = 0; i < 100; i++) {
            // Procedures use fields 110 to 209. Fields missing from the line give empty slots, so
            // there are always 100.
            int slotIdx = 110 + i;
            if(slotIdx >= fieldArr.length) {
                FalldatenBehandlung beh = new FalldatenBehandlung();
                beh.rang = i;
                beh.code = "";
                fall.behandlungen.add(beh);
                continue;
            }
            // Unlike in the text format, beginn comes before ambExt. split drops trailing empty
            // parts, so "X:R::" gives code X and seitigkeit "1".
            String[] ff = fieldArr[slotIdx].split(":");
            FalldatenBehandlung beh = new FalldatenBehandlung();
            beh.rang = i;
            beh.code = ff.length > 0 ? ff[0] : "";
            beh.seitigkeit = ff.length > 1 ? lateralityCode(ff[1]) : "";
            beh.beginn = ff.length > 2 ? ff[2] : "";
            beh.ambExt = ff.length > 3 ? ff[3] : "";
            beh.op1 = "";
            beh.op2 = "";
            fall.behandlungen.add(beh);
        }
    }

    /**
     * Maps B, R and L to "0", "1" and "2". Any other value, lower case included, gives "".
     */
    private static String lateralityCode(String code) {
        if(code == null) {
            return "";
        }
        switch(code) {
            case "B":
                return "0";
            case "R":
                return "1";
            case "L":
                return "2";
        }
        return "";
    }

}
