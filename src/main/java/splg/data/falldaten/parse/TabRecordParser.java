/*
 * Builds a Falldaten from one tab-separated line whose column layout depends on year. For year >
 * 2015 many values come from other columns, and wohnkanton, ei and gew are only read then.
 * Diagnoses and treatments are read from fixed-stride blocks whose start also depends on year.
 * Each treatment then scans four fixed columns for operator entries whose value ends with a suffix
 * derived from its rank.
 */
package splg.data.falldaten.parse;

import java.util.HashMap;
import java.util.Map;

import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.DateIntervalCalc;
import splg.data.falldaten.DayDifferenceCalc;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.ServiceTypeClassifier;

public class TabRecordParser {
	/**
	 * Maps treatment rank to the suffix an operator column must end with: rank 0 to "6000", rank 1
	 * to "6010", rank 99 to "6990". It is filled once in the static block and only read
	 * afterwards.
	 */
	private static Map<Integer, String> opCodeSuffixes = new HashMap<>();

	static {
		for (int i = 0; i < 100; i++) {
			opCodeSuffixes.put(Integer.valueOf(i), Integer.toString(6000 + i * 10));
		}
	}

	public static Falldaten parseTabRecord(String text, int year) {
		Falldaten falldaten = new Falldaten();
		// splitTabs keeps trailing empty fields: "a\t\t" gives ["a", "", ""], so column positions
		// stay fixed.
		String[] parts = splitTabs(text);
		if (parts.length > 0) {
			falldaten.burnr = parts[0];
		}
		if (parts.length > 5) {
			falldaten.plz = parts[5];
		}
		if ((year > 2015) && (parts.length > 44)) {
			falldaten.wohnkanton = (parts[44]);
		}
		if (parts.length > 9) {
			falldaten.fallid = parts[9];
		}
		if (parts.length > 10) {
			falldaten.agey = parts[10];
		}
		if (parts.length > 50) {
			// The guard tests 50, so for year ≤ 2015 the age is only derived when the line also
			// reaches column 50, though it reads 45.
			falldaten.aged = DayDifferenceCalc.dayDifference(parts[10], parts[(year > 2015 ? 50 : 45)], parts[4]);
		}
		if (parts.length > 67) {
			falldaten.ssw = CodeConverter.convert(parts[(year > 2015 ? 67 : 57)]);
		}
		if (parts.length > 21) {
			falldaten.ggw = CodeConverter.convert(parts[(year > 2015 ? 21 : 22)]);
		}
		if (parts.length > 77) {
			falldaten.dmb = CodeConverter.convert(parts[(year > 2015 ? 77 : 65)]);
		}
		if (parts.length > 16) {
			falldaten.ave = parts[16];
		}
		if (parts.length > 38) {
			// The four service columns are three apart: 29/32/35/38 after 2015 and 30/33/36/39
			// before.
			falldaten.weg = ServiceTypeClassifier.classifyServiceType(parts[(year > 2015 ? 29 : 30)],
					parts[(year > 2015 ? 32 : 33)],
					parts[(year > 2015 ? 35 : 36)],
					parts[(year > 2015 ? 38 : 39)]);
		}
		if (parts.length > 14) {
			falldaten.ea = parts[14];
		}
		if (parts.length > 50) {
			falldaten.ad = DateIntervalCalc.daysBetween(parts[(year > 2015 ? 50 : 45)], parts[17],
					parts[(year > 2015 ? 23 : 24)]);
		}
		if (parts.length > 19) {
			falldaten.ana = parts[19];
		}
		if (parts.length > 50) {
			falldaten.ed = parts[(year > 2015 ? 50 : 45)];
		}
		if (parts.length > 8) {
			falldaten.mk = parts[8];
		}
		if (parts.length > 15) {
			if (year > 2015) {
				falldaten.ei = parts[15];
			}
		}
		if (parts.length > 26) {
			if (year > 2015) {
				falldaten.gew = parts[26];
			}
		}
		if (parts.length > 25) {
			falldaten.statistikfall = parts[(year > 2015 ? 25 : 26)];
		}
		if (parts.length > 13) {
			falldaten.behandlungsart = parts[13];
		}
		if (parts.length > 52) {
			falldaten.tarifsystem = parts[(year > 2015 ? 52 : 47)];
		}
		addTabDiagnoses(falldaten, parts, year);
		addTabBehandlungen(falldaten, parts, year);
		return falldaten;
	}

	private static String[] splitTabs(String text) {
		int count = 1;
		for (int k = 0; k < text.length(); k++) {
			if (text.charAt(k) == '\t') {
				count++;
			}
		}
		String[] parts = new String[count];
		int index = 0;
		int start2 = 0;
		for (int indexOf = text.indexOf(9, start2); indexOf != -1; indexOf = text.indexOf(9, start2)) {
			parts[(index++)] = text.substring(start2, indexOf);
			start2 = indexOf + 1;
		}
		parts[index] = text.substring(start2);
		return parts;
	}

	private static void addTabDiagnoses(Falldaten falldaten, String[] parts, int year) {
		for (int i = 0; i < 50; i++) {
			// After 2015, i=0 gives 83, i=1 gives 87, and i=49 gives 231, ending just before the
			// treatments at 234. Before that, the block runs 71..219, with treatments from 222.
			int codeIndex = (year > 2015 ? 83 : 71) + i * 3 + (i > 0 ? 1 : 0);
			if (parts.length <= codeIndex) {
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = "";
				falldaten.diagnosen.add(diag);
			} else {
				String code = parts[codeIndex];
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = code;
				diag.seitigkeit = (parts.length > codeIndex + 1 ? parts[(codeIndex + 1)] : "");
				if (i == 0) {
					diag.zusatz = (parts.length > codeIndex + 3 ? parts[(codeIndex + 3)] : "");
				}
				falldaten.diagnosen.add(diag);
			}
		}
	}

	private static void addTabBehandlungen(Falldaten falldaten, String[] parts, int year) {
		for (int i = 0; i < 100; i++) {
			// Five columns per treatment, so rank 99 starts at 729 (after 2015) or 717.
			int codeIndex = (year > 2015 ? 234 : 222) + i * 5;
			if (parts.length <= codeIndex) {
				FalldatenBehandlung beh = new FalldatenBehandlung();
				beh.rang = i;
				beh.code = "";
				falldaten.behandlungen.add(beh);
			} else {
				String code = parts[codeIndex];
				FalldatenBehandlung beh = new FalldatenBehandlung();
				beh.rang = i;
				beh.code = code;
				beh.seitigkeit = (parts.length > codeIndex + 1 ? parts[(codeIndex + 1)] : "");
				beh.beginn = (parts.length > codeIndex + 2 ? parts[(codeIndex + 2)] : "");
				beh.ambExt = (parts.length > codeIndex + 3 ? parts[(codeIndex + 3)] : "");
				beh.op1 = "";
				beh.op2 = "";
				// Every treatment checks the same four columns, and only the rank suffix decides
				// which treatment a column belongs to. The call order 47, 48, 55, 56 decides which
				// match becomes op1 and which becomes op2.
				addOperationCodes(beh, parts, 47);
				addOperationCodes(beh, parts, 48);
				addOperationCodes(beh, parts, 55);
				addOperationCodes(beh, parts, 56);

				falldaten.behandlungen.add(beh);
			}
		}
	}

	private static void addOperationCodes(FalldatenBehandlung beh, String[] parts, int index) {
		// Reaching here needs a line longer than the treatment code index (at least 222), so
		// columns 47–56 exist.
		if (parts[index].endsWith(opCodeSuffixes.get(Integer.valueOf(beh.rang)))) {
			// Here the separator is ';'. A field without ';' has an empty role.
			if (!parts[index].matches("^\\d{13}[;][12349].*")) {
				beh.opstat = 41;
			}
			String[] param = parts[index].split(";");
			String role = (param.length > 1 ? param[1] : "");
			if (beh.op1.isEmpty()) {
				beh.op1 = param[0];
				beh.rolle1 = role;
			} else if (beh.op2.isEmpty()) {
				beh.op2 = param[0];
				// Only a second operator from column 55 has role "1" rewritten to "4"; as op1 it
				// keeps "1".
				beh.rolle2 = ((index == 55) && (role.equals("1")) ? "4" : role);
			} else {
				// A third matching column sets 40 without storing its operator.
				beh.opstat = 40;
			}
		}
	}
}
