/*
 * Builds a Falldaten from one ';'-separated line. Fields 0–8 hold case data, fields 14–113 hold
 * one diagnosis each as code:side:extra, and fields from 114 hold one treatment each as
 * code:side:ambExt:beginn, optionally followed by a bracketed list of operators. Fields this
 * format does not carry are set to "".
 */
package splg.data.falldaten.parse;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

public class SemicolonRecordParser {
	public static Falldaten parseSemicolonRecord(String text) {
		Falldaten falldaten = new Falldaten();
		// String.split drops trailing empty fields, so empty columns at the end count as absent
		// for the length guards.
		String[] parts = text.split(";");
		// Indexes 0–3 are read unguarded, so the line needs at least four fields.
		falldaten.burnr = parts[1].trim();
		falldaten.plz = parts[2].trim();
		falldaten.wohnkanton = parts[3].trim();
		falldaten.statistikfall = "";
		falldaten.behandlungsart = "";
		falldaten.tarifsystem = "";
		falldaten.fallid = parts[0].trim();
		if (parts.length > 4) {
			falldaten.agey = parts[4].trim();
		}
		if (parts.length > 5) {
			falldaten.aged = parts[5].trim();
		}
		if (parts.length > 6) {
			falldaten.ggw = CodeConverter.convert(parts[6].trim());
		}
		if (parts.length > 7) {
			falldaten.ssw = CodeConverter.convert(parts[7].trim());
		}
		if (parts.length > 8) {
			falldaten.dmb = CodeConverter.convert(parts[8].trim());
		}
		addSemicolonDiagnoses(falldaten, parts);
		addSemicolonBehandlungen(falldaten, parts);
		falldaten.ave = "";
		falldaten.weg = "";
		falldaten.pccl = "";
		falldaten.sn = "";
		falldaten.skz = "";
		falldaten.drg = "";
		falldaten.cw = "";
		falldaten.mdc = "";
		falldaten.ea = "";
		falldaten.ad = "";
		falldaten.ana = "";
		falldaten.ed = "";
		falldaten.mk = "";
		return falldaten;
	}

	private static void addSemicolonDiagnoses(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 100; i++) {
			// The 100 diagnosis columns are 14..113, directly before the treatments at 114.
			int codeIndex = 14 + i;
			if (codeIndex >= parts.length) {
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = "";
				falldaten.diagnosen.add(diag);
			} else {
				// Splitting on ':' yields a code alone for "C50", leaving seitigkeit and zusatz
				// "".
				String[] param = parts[codeIndex].trim().split(":");
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = param[0];
				diag.seitigkeit = (param.length > 1 ? param[1].trim() : "");
				diag.zusatz = (param.length > 2 ? param[2].trim() : "");
				falldaten.diagnosen.add(diag);
			}
		}
	}

	private static void addSemicolonBehandlungen(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 100; i++) {
			int codeIndex = 114 + i;
			if (codeIndex >= parts.length) {
				FalldatenBehandlung beh = new FalldatenBehandlung();
				beh.rang = i;
				beh.code = "";
				falldaten.behandlungen.add(beh);
			} else {
				String params = parts[codeIndex].trim();
				String opString = "";
				if (params.contains("[[")) {
					// For "A:B:C:D[[x:1],[y:2]]" this gives opString "[x:1],[y:2]" (one outer
					// bracket removed at each end) and params "A:B:C:D".
					opString = params.substring(params.indexOf("[[") + 1, params.length() - 1).trim();
					params = params.substring(0, params.indexOf("[[")).trim();
				}
				String[] param = params.split(":");
				FalldatenBehandlung beh = new FalldatenBehandlung();
				beh.rang = i;
				beh.code = param[0];
				beh.seitigkeit = (param.length > 1 ? param[1].trim() : "");
				beh.ambExt = (param.length > 2 ? param[2].trim() : "");
				beh.beginn = (param.length > 3 ? param[3].trim() : "");
				// Preset so a treatment without an operator list has empty operators rather than
				// unset ones.
				beh.op1 = "";
				beh.op2 = "";
				if (!opString.isEmpty()) {
					String[] uopString = opString.split(",");
					if (uopString.length > 0) {
						// Strips the surrounding brackets. An item without ':' has an empty role.
						String op = uopString[0].substring(1, uopString[0].length() - 1);
						// The item must start with 13 digits, ':' and role 1, 2, 3, 4 or 9; any
						// other form marks opstat 41.
						if (!op.matches("^\\d{13}[:][12349].*")) {
							beh.opstat = 41;
						}
						beh.op1 = op.split(":")[0].trim();
						beh.rolle1 = (op.split(":").length > 1 ? op.split(":")[1].trim() : "");
					}
					if (uopString.length > 1) {
						String op = uopString[1].substring(1, uopString[1].length() - 1);
						if (!op.matches("^\\d{13}[:][12349].*")) {
							beh.opstat = 41;
						}
						beh.op2 = op.split(":")[0].trim();
						beh.rolle2 = (op.split(":").length > 1 ? op.split(":")[1].trim() : "");
					}
					if (uopString.length > 2) {
						// Checked after the first two items, so a third item sets 40 even if 41
						// was set before. Items beyond the second are not stored.
						beh.opstat = 40;
					}
				}
				falldaten.behandlungen.add(beh);
			}
		}
	}
}
