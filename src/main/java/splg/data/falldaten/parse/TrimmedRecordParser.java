/*
 * Reads a ';'-separated line in which each Falldaten field has its own column from 0 to 26,
 * trimmed, with ssw, ggw and dmb passed through CodeConverter. Columns 27–126 hold 100 diagnoses
 * as code:side:extra, and columns 127–226 hold 100 treatments as code:side:ambExt:beginn with an
 * optional bracketed operator list. No column is required: every read is guarded, so a short line
 * just leaves later fields unset.
 */
package splg.data.falldaten.parse;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

public class TrimmedRecordParser {
	public static Falldaten parseTrimmedRecord(String text) {
		Falldaten falldaten = new Falldaten();
		// Limit -1 keeps trailing empty strings, so "a;;" gives three parts and positions stay
		// aligned.
		String[] parts = text.split(";", -1);
		if (parts.length > 0) {
			falldaten.burnr = parts[0].trim();
		}
		if (parts.length > 1) {
			falldaten.plz = parts[1].trim();
		}
		if (parts.length > 2) {
			falldaten.wohnkanton = parts[2].trim();
		}
		if (parts.length > 3) {
			falldaten.fallid = parts[3].trim();
		}
		if (parts.length > 4) {
			falldaten.agey = parts[4].trim();
		}
		if (parts.length > 5) {
			falldaten.aged = parts[5].trim();
		}
		if (parts.length > 6) {
			falldaten.ssw = CodeConverter.convert(parts[6].trim());
		}
		if (parts.length > 7) {
			falldaten.ggw = CodeConverter.convert(parts[7].trim());
		}
		if (parts.length > 8) {
			falldaten.dmb = CodeConverter.convert(parts[8].trim());
		}
		if (parts.length > 9) {
			falldaten.ave = parts[9].trim();
		}
		if (parts.length > 10) {
			falldaten.weg = parts[10].trim();
		}
		if (parts.length > 11) {
			falldaten.pccl = parts[11].trim();
		}
		if (parts.length > 12) {
			falldaten.ei = parts[12].trim();
		}
		if (parts.length > 13) {
			falldaten.gew = parts[13].trim();
		}
		if (parts.length > 14) {
			falldaten.sn = parts[14].trim();
		}
		if (parts.length > 15) {
			falldaten.skz = parts[15].trim();
		}
		if (parts.length > 16) {
			falldaten.drg = parts[16].trim();
		}
		if (parts.length > 17) {
			falldaten.cw = parts[17].trim();
		}
		if (parts.length > 18) {
			falldaten.mdc = parts[18].trim();
		}
		if (parts.length > 19) {
			falldaten.ea = parts[19].trim();
		}
		if (parts.length > 20) {
			falldaten.ad = parts[20].trim();
		}
		if (parts.length > 21) {
			falldaten.ana = parts[21].trim();
		}
		if (parts.length > 22) {
			falldaten.ed = parts[22].trim();
		}
		if (parts.length > 23) {
			falldaten.mk = parts[23].trim();
		}
		if (parts.length > 24) {
			falldaten.statistikfall = parts[24].trim();
		}
		if (parts.length > 25) {
			falldaten.behandlungsart = parts[25].trim();
		}
		if (parts.length > 26) {
			falldaten.tarifsystem = parts[26].trim();
		}
		addTrimmedDiagnoses(falldaten, parts);
		addTrimmedBehandlungen(falldaten, parts);
		return falldaten;
	}

	private static void addTrimmedDiagnoses(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 100; i++) {
			// The diagnosis columns are 27..126; unlike the semicolon format, the code itself is
			// trimmed here.
			int codeIndex = 27 + i;
			if (codeIndex >= parts.length) {
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = "";
				falldaten.diagnosen.add(diag);
			} else {
				String[] param = parts[codeIndex].trim().split(":");
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = param[0].trim();
				diag.seitigkeit = (param.length > 1 ? param[1].trim() : "");
				diag.zusatz = (param.length > 2 ? param[2].trim() : "");
				falldaten.diagnosen.add(diag);
			}
		}
	}

	private static void addTrimmedBehandlungen(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 100; i++) {
			// The treatment columns are 127..226, right after the diagnoses.
			int codeIndex = 127 + i;
			if (codeIndex >= parts.length) {
				FalldatenBehandlung beh = new FalldatenBehandlung();
				beh.rang = i;
				beh.code = "";
				falldaten.behandlungen.add(beh);
			} else {
				String params = parts[codeIndex];
				String opString = "";
				if (params.contains("[[")) {
					// Example: "A:B[[x:1],[y:2]]" gives opString "[x:1],[y:2]" and params "A:B".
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
				beh.op1 = "";
				beh.op2 = "";
				if (!opString.isEmpty()) {
					String[] uopString = opString.split(",");
					if (uopString.length > 0) {
						String op = uopString[0].substring(1, uopString[0].length() - 1);
						// matches must cover the whole item: exactly 13 digits, ':' and one role
						// digit from 1 to 4, with nothing after it. Role 9 or any extra text
						// yields 41.
						if (!op.matches("^\\d{13}[:][1234]")) {
							beh.opstat = 41;
						}
						// An item without ':' has an empty role.
						beh.op1 = op.split(":")[0].trim();
						beh.rolle1 = (op.split(":").length > 1 ? op.split(":")[1].trim() : "");
					}
					if (uopString.length > 1) {
						String op = uopString[1].substring(1, uopString[1].length() - 1);
						if (!op.matches("^\\d{13}[:][1234]")) {
							beh.opstat = 41;
						}
						beh.op2 = op.split(":")[0].trim();
						beh.rolle2 = (op.split(":").length > 1 ? op.split(":")[1].trim() : "");
					}
					// A third item always sets 40, overriding 41; only the first two operators are
					// kept.
					if (uopString.length > 2) {
						beh.opstat = 40;
					}
				}
				falldaten.behandlungen.add(beh);
			}
		}
	}
}
