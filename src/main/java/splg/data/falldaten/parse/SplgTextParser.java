package splg.data.falldaten.parse;

import java.util.List;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.util.ListParser;

/**
 * Parses the key=value text format into one Falldaten and returns it, instead of calling a
 * listener as the JSON and XML readers do.
 */
public class SplgTextParser {

    /**
     * Parse a plain-text SPLG input format.
     *
     * <p>The format starts with the literal line {@code SPLG-INPUT}, followed by
     * structured fall data lines. Empty lines and the header line are ignored.
     *
     * <p>Each field line contains {@code key=value} pairs separated by semicolons.
     * Lines starting with {@code ICD} carry semicolon-separated diagnoses as
     * {@code code:seitigkeit:zusatz}, and lines starting with {@code CHOP} carry
     * procedures with optional operator info in a trailing {@code [[gln:rolle,...]]}
     * block.
     *
     * @param falldaten  raw SPLG input text
     * @return parsed {@link Falldaten} object
     */
    public static Falldaten parseSplgInput(String falldaten) {
        // Lines are split on "\n" only. Trimming each line also removes the trailing "\r" of CRLF
        // input.
        String[] linesArr = falldaten.split("\n");
        for (int i = 0; i < linesArr.length; i++) {
            linesArr[i] = linesArr[i].trim();
        }
        // The header must be the first line. Empty input splits into a single "" and fails here as
        // well.
        if (!linesArr[0].equals("SPLG-INPUT")) {
            throw new IllegalStateException("Expected SPLG-INPUT line");
        }
        Falldaten fall = new Falldaten();
        for (String line : linesArr) {
            // Any later line starting with SPLG-INPUT is skipped too, so a repeated header is
            // ignored.
            if (line.startsWith("SPLG-INPUT")) {
                continue;
            }
            // Each ICD or CHOP line appends a full set of 100 entries, with rang starting again at
            // 0. Two ICD lines therefore give 200 diagnoses.
            if (line.startsWith("ICD")) {
                String icds = line.substring("ICD".length()).trim();
                String[] icdsArr = icds.split(";");
                addIcdDiagnoses(fall, icdsArr);

            } else if (line.startsWith("CHOP")) {
                String chops = line.substring("CHOP".length()).trim();
                String[] chopsArr = chops.split(";");
                addChopProcedures(fall, chopsArr);

            } else if (line.trim().isEmpty()) {
                continue;
            } else {
                // Every other non-empty line is a field line. An unknown key throws, which aborts
                // the whole parse.
                String applyFall = line;
                applyField(fall, applyFall);
            }
        }
        return fall;
    }

    /**
     * Apply one {@code key=value; key=value} line to a {@link Falldaten} object,
     * setting the appropriate field for each recognized key.
     */
    private static void applyField(Falldaten fall, String line) {
        // Keys are lower-cased but not trimmed, so in "plz=1; agey=2" the key " agey" is unknown
        // and throws. Values are trimmed, and may be empty. A value containing "=" keeps only the
        // part before it.
        String[] fieldArr = line.split(";");
        for (String field : fieldArr) {
            String[] fieldKeyArr = field.split("=", -1);
            switch (fieldKeyArr[0].toLowerCase()) {
                case "burnr":
                case "bur":
                    fall.burnr = fieldKeyArr[1].trim();
                    break;
                case "plz":
                    fall.plz = fieldKeyArr[1].trim();
                    break;
                case "wkt":
                case "wohnkanton":
                    fall.wohnkanton = fieldKeyArr[1].trim();
                    break;
                case "fallid":
                    fall.fallid = fieldKeyArr[1].trim();
                    break;
                case "agey":
                    fall.agey = fieldKeyArr[1].trim();
                    break;
                case "aged":
                    fall.aged = fieldKeyArr[1].trim();
                    break;
                case "ssw":
                    fall.ssw = CodeConverter.convert(fieldKeyArr[1].trim());
                    break;
                case "ggw":
                    fall.ggw = CodeConverter.convert(fieldKeyArr[1].trim());
                    break;
                case "dmb":
                    fall.dmb =  CodeConverter.convert(fieldKeyArr[1].trim());
                    break;
                case "ave":
                    fall.ave = fieldKeyArr[1].trim();
                    break;
                case "weg":
                    fall.weg = fieldKeyArr[1].trim();
                    break;
                case "pccl":
                    fall.pccl = fieldKeyArr[1].trim();
                    break;
                case "sn":
                    fall.sn = fieldKeyArr[1].trim();
                    break;
                case "skz":
                    fall.skz = fieldKeyArr[1].trim();
                    break;
                case "drg":
                    fall.drg = fieldKeyArr[1].trim();
                    break;
                case "cw":
                    fall.cw = fieldKeyArr[1].trim();
                    break;
                case "mdc":
                    fall.mdc = fieldKeyArr[1].trim();
                    break;
                case "ea":
                    fall.ea = fieldKeyArr[1].trim();
                    break;
                case "ad":
                    fall.ad = fieldKeyArr[1].trim();
                    break;
                case "ana":
                    fall.ana = fieldKeyArr[1].trim();
                    break;
                case "ed":
                    fall.ed = fieldKeyArr[1].trim();
                    break;
                case "mk":
                    fall.mk = fieldKeyArr[1].trim();
                    break;
                case "ei":
                    fall.ei = fieldKeyArr[1].trim();
                    break;
                case "gew":
                    fall.gew = fieldKeyArr[1].trim();
                    break;
                case "sfall":
                case "statistikfall":
                    fall.statistikfall = fieldKeyArr[1].trim();
                    break;
                case "behart":
                case "behandlungsart":
                    fall.behandlungsart = fieldKeyArr[1].trim();
                    break;
                case "soastat":
                case "tarifsystem":
                    fall.tarifsystem = fieldKeyArr[1].trim();
                    break;
                // falltyp writes the same three fields as sfall, behart and soastat, and whichever
                // comes later in the input wins. With limit -1, "1::3" sets behandlungsart to "".
                case "falltyp":
                    String fallTyp = fieldKeyArr[1].trim();
                    String[] parts = fallTyp.split(":", -1);
                    if (parts == null) {
                        break;
                    }
                    if (parts.length > 0) {
                        fall.statistikfall = parts[0];
                    }
                    if (parts.length > 1) {
                        fall.behandlungsart = parts[1];
                    }
                    if (parts.length > 2) {
                        fall.tarifsystem = parts[2];
                    }
                    break;
                case "freiwilligkeit":
                    fall.freiwilligkeit = fieldKeyArr[1].trim();
                    break;
                case "zusatz":
                    fall.zusatz = fieldKeyArr[1].trim();
                    break;
                default:
                    throw new IllegalStateException("Unknown field " + fieldKeyArr[0]);
            }
        }
    }

    /**
     * Split an {@code ICD} line into {@link FalldatenDiagnose} entries, one per
     * {@code code:seitigkeit:zusatz} segment, padded with empty entries to 100 slots.
     */
    private static void addIcdDiagnoses(Falldaten fall, String[] icdsArr) {
        // Rang is the segment position, empty segments included, so "A:1;;B" puts B at rang 2.
        // Example: "A:1;B" gives slot 0 with code A and seitigkeit 1, slot 1 with code B, and
        // slots 2 to 99 with empty codes. Segments past the hundredth are ignored, and split drops
        // trailing empty segments.
        for (int i = 0; i < 100; i++) {
            if (i >= icdsArr.length) {
                FalldatenDiagnose diag = new FalldatenDiagnose();
                diag.rang = i;
                diag.code = "";
                fall.diagnosen.add(diag);
                continue;
            }
            String[] icdArr = icdsArr[i].trim().split(":");
            FalldatenDiagnose diag = new FalldatenDiagnose();
            diag.rang = i;
            diag.code = icdArr[0].trim();
            diag.seitigkeit = icdArr.length >= 2 ? icdArr[1].trim() : "";
            diag.zusatz = icdArr.length >= 3 ? icdArr[2].trim() : "";
            fall.diagnosen.add(diag);
        }
    }

    /**
     * Parse one {@code CHOP} line. Each procedure entry has the format
     * {@code code:seitigkeit:ambExt:beginn}, optionally followed by an operator
     * block {@code [[gln:rolle],[gln:rolle]]}. Padded with empty entries to 100 slots.
     */
    private static void addChopProcedures(Falldaten fall, String[] chopsArr) {
        for (int i = 0; i < 100; i++) {
            Integer.toString(6000 + i * 10);
            if (i >= chopsArr.length) {
                FalldatenBehandlung beh = new FalldatenBehandlung();
                beh.rang = i;
                beh.code = "";
                fall.behandlungen.add(beh);
                continue;
            }
            // The operator block is cut off before splitting on ":", since its gln:rolle pairs
            // would otherwise be read as procedure fields. The shortened entry is written back
            // into chopsArr.
            String opAndIndicators = null;
            int opPos = chopsArr[i].indexOf("[[");
            if (opPos != -1) {
                opAndIndicators = chopsArr[i].substring(opPos).trim();
                chopsArr[i] = chopsArr[i].substring(0, opPos).trim();
            }
            String[] chopArr = chopsArr[i].split(":");
            FalldatenBehandlung beh = new FalldatenBehandlung();
            beh.rang = i;
            beh.code = chopArr[0].trim();
            beh.seitigkeit = chopArr.length >= 2 ? chopArr[1].trim() : "";
            beh.ambExt = chopArr.length >= 3 ? chopArr[2].trim() : "";
            beh.beginn = chopArr.length >= 4 ? chopArr[3].trim() : "";
            // Reset so that a procedure without an operator block carries no operators.
            beh.op1 = "";
            beh.rolle1 = "";
            beh.op2 = "";
            beh.rolle2 = "";
            if (opAndIndicators != null) {
                String sep = ",";
                // Only the first two operator entries are stored. opstat 41 marks an entry that,
                // without its brackets, does not match 13 digits, a colon and a role from 1 to 4.
                // opstat 40 marks more than two entries, and because it is set last it overrides 41.
                List<String> matches = ListParser.parse(sep, opAndIndicators);
                String op1 = "";
                if (matches.size() >= 1) {
                    op1 = matches.get(0);
                    op1 = op1.substring(1, op1.length() - 1);
                    if (!op1.matches("^\\d{13}[:][1234]")) {
                        beh.opstat = 41;
                    }
                    op1 = op1.replace(":", ";");
                    beh.op1 = op1.split(";")[0];
                    beh.rolle1 = (op1.split(";").length > 1 ? op1.split(";")[1] : "");
                }
                String op2 = "";
                if (matches.size() >= 2) {
                    op2 = matches.get(1);
                    op2 = op2.substring(1, op2.length() - 1);
                    if (!op2.matches("^\\d{13}[:][1234]")) {
                        beh.opstat = 41;
                    }
                    op2 = op2.replace(":", ";");
                    beh.op2 = op2.split(";")[0];
                    beh.rolle2 = (op2.split(";").length > 1 ? op2.split(";")[1] : "");
                }
                if (matches.size() > 2) {
                    beh.opstat = 40;
                }
            }
            fall.behandlungen.add(beh);
        }
    }
}
