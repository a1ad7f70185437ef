/*
 * Turns a multi-line record, one '|'-separated segment per line keyed by its first field, into one
 * Falldaten. Every line is split and stored in a map by that tag, so a later line with the same
 * tag replaces an earlier one; only "ZO" lines are also handed one by one to an
 * OperationRoleAssigner. Fields are then copied from the "MX", "MB", "MD" and "MN" segments when
 * present, and the age in days is derived from MB values. The role assigner runs last, on the
 * filled object.
 */
package splg.data.falldaten.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import splg.data.falldaten.CantonCodeParser;
import splg.data.falldaten.CodeConverter;
import splg.data.falldaten.DateIntervalCalc;
import splg.data.falldaten.DayDifferenceCalc;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.OperationRoleAssigner;
import splg.data.falldaten.ServiceTypeClassifier;

public class RecordLineParser {
	public static Falldaten parseRecordLines(String text) {

		// Trimming strips a trailing '\r' from CRLF input and surrounding blanks, which would
		// otherwise end up in the tag or the last field.
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		OperationRoleAssigner roles = new OperationRoleAssigner();
		Map<String, String[]> map = new HashMap<>();
		for (String line : lines) {
			// '|' is regex alternation, so an unquoted split would cut between every character;
			// quoting makes it a literal separator.
			String[] parts = line.split(Pattern.quote("|"));
			if (parts[0].equals("ZO")) {
				roles.addEntry(line);
			}
			// An empty line still yields one empty part, so it is stored under the tag "".
			map.put(parts[0], parts);
		}
		String endDate = null;
		Falldaten falldaten = new Falldaten();
		if (map.containsKey("MX")) {
			falldaten.skz = map.get("MX")[2];
		}
		if (map.containsKey("MB")) {
			String[] parts = (String[]) map.get("MB");
			// MB must have at least six fields; indexes 1 and 5 are read without a length check.
			falldaten.burnr = parts[1];
			falldaten.statistikfall = parts[5];
			if (parts.length > 12) {
				falldaten.agey = parts[12];
			}
			if (parts.length > 13) {
				falldaten.wohnkanton = CantonCodeParser.parseCantonCode(parts[13]);
			}
			if (parts.length > 15) {
				falldaten.ed = parts[15];
			}
			if (parts.length > 16) {
				falldaten.ave = parts[16];
			}
			if (parts.length > 27) {
				falldaten.ana = parts[27];
			}
			if (parts.length > 19) {
				falldaten.behandlungsart = parts[19];
			}
			if (parts.length > 17) {
				falldaten.ea = parts[17];
			}
			if (parts.length > 18) {
				falldaten.ei = parts[18];
			}
			if (parts.length > 25) {
				// The guard on 25 also covers indexes 15 and 22, which daysBetween receives along
				// with 25.
				falldaten.ad = DateIntervalCalc.daysBetween(parts[15], parts[25], parts[22]);
			}
			// Also unguarded: MB needs at least twelve fields. endDate stays null when there is no
			// MB line.
			endDate = parts[11];
		}
		if (map.containsKey("MD")) {
			String[] parts = (String[]) map.get("MD");
			falldaten.plz = parts[1];
			// Only the highest index, 674, is tested, since 665, 668 and 671 lie below it.
			if (parts.length > 674) {
				falldaten.weg = ServiceTypeClassifier.classifyServiceType(parts[665], parts[668], parts[671], parts[674]);
			}
			// Both helpers always append fixed counts (50 diagnoses, 100 treatments), padding with
			// empty codes when MD is short.
			addDiagnoses(falldaten, parts);
			addBehandlungen(falldaten, parts);
			if (parts.length > 654) {
				falldaten.dmb = CodeConverter.convert(parts[654]);
			}
			if (parts.length > 660) {
				falldaten.gew = parts[660];
			}
			if (parts.length > 662) {
				falldaten.fallid = parts[662];
			}
			if (parts.length > 676) {
				falldaten.tarifsystem = parts[676];
			}
		}
		if (map.containsKey("MN")) {
			String[] parts = (String[]) map.get("MN");
			if (parts.length > 6) {
				falldaten.ggw = CodeConverter.convert(parts[6]);
			}
			if (parts.length > 12) {
				falldaten.ssw = CodeConverter.convert(parts[12]);
			}
		}
		// Runs after all segments because it needs agey and ed from MB plus endDate.
		falldaten.aged = DayDifferenceCalc.dayDifference(falldaten.agey, falldaten.ed, endDate);
		roles.assignRoles(falldaten);
		return falldaten;
	}

	private static void addDiagnoses(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 50; i++) {
			// The main diagnosis spans four fields, and the others three each. Trace: i=0 gives 3
			// (zusatz at 6), i=1 gives 7, i=2 gives 10, and i=49 gives 151.
			int codeIndex = 3 + i * 3 + (i > 0 ? 1 : 0);
			if (parts.length <= codeIndex) {
				// Missing slots keep their rank but get only an empty code; seitigkeit and zusatz
				// stay unset.
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = "";
				falldaten.diagnosen.add(diag);
			} else {
				String code = parts[codeIndex];
				FalldatenDiagnose diag = new FalldatenDiagnose();
				diag.rang = i;
				diag.code = code;
				diag.seitigkeit = (parts.length > codeIndex + 1 ? parts[codeIndex + 1] : "");
				if (i == 0) {
					diag.zusatz = (parts.length > codeIndex + 3 ? parts[codeIndex + 3] : "");
				}
				falldaten.diagnosen.add(diag);
			}
		}
	}

	private static void addBehandlungen(Falldaten falldaten, String[] parts) {
		for (int i = 0; i < 100; i++) {
			// Five fields per treatment, of which four are read. i=0 gives 154 and i=99 gives 649,
			// below dmb at 654.
			int codeIndex = 154 + i * 5;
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
				beh.seitigkeit = (parts.length > codeIndex + 1 ? parts[codeIndex + 1] : "");
				beh.beginn = (parts.length > codeIndex + 2 ? parts[codeIndex + 2] : "");
				beh.ambExt = (parts.length > codeIndex + 3 ? parts[codeIndex + 3] : "");
				falldaten.behandlungen.add(beh);
			}
		}
	}
}
