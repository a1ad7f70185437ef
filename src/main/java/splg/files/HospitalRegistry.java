/*
 * Static lookup tables from identifier strings to short codes and names, filled once when the
 * class loads. lookupCode resolves an identifier, optionally refined by a role suffix, to its
 * code. Entries are fixed in the static block, and nothing shown adds to them later.
 */
package splg.files;

import java.util.Map;
import java.util.TreeMap;

public class HospitalRegistry {
	/**
	 * The three maps must be declared before the static block. Static initialisers run in textual
	 * order, and addEntry would otherwise hit null maps. TreeMap keeps keys in string order.
	 */
	private static Map numberToCode = new TreeMap();
	private static Map numberToName = new TreeMap();
	private static Map codeToNumber = new TreeMap();

	static {
		// Each call fills all three maps. An identifier keeps only the code and name of its last
		// entry.
		addEntry("71279130", "ADU", "Adus Medica");
		addEntry("71292351", "AFL", "Spital Affoltern");
		addEntry("71283734", "BAL", "Universitätsklinik Balgrist");
		addEntry("71319102", "BET", "Privatklinik Bethanien");
		addEntry("71292519", "BUE", "Spital Bülach");
		addEntry("87430002", "EUL", "Eulachklinik");
		addEntry("71277877", "GBD", "Geburtshaus Delphys");
		addEntry("71276784", "GBZ", "Geburtshaus Zürcher Oberland");
		addEntry("71319029", "GZO", "GZO AG Spital Wetzikon");
		addEntry("71276669", "HIS", "Klinik Hirslanden");
		addEntry("71290642", "KIP", "Klinik im Park");
		addEntry("71280309", "KIS", "Kinderspital Zürich");
		addEntry("71291850", "KSW", "Kantonsspital Winterthur");
		addEntry("79511135", "LEN", "Klinik Lengg");
		addEntry("73817345", "LIK", "Limmatklinik");
		addEntry("71293381", "LIM", "Spital Limmattal");
		addEntry("71297119", "LIN", "Klinik Lindberg");
		addEntry("71272926", "MAN", "Spital Männedorf");
		addEntry("71276999", "PAR", "Paracelsus-Spital Richterswil");
		addEntry("71288638", "PYS", "Klinik Pyramide Schwerzenbach");
		addEntry("71283755", "PYR", "Klinik Pyramide am See");
		addEntry("71280864", "SCH", "Schulthess-Klinik");
		addEntry("71327166", "SEE", "See-Spital");
		// Keys of the form "identifier:suffix" are role-specific variants. lookupCode prefers them
		// when the role equals the suffix.
		addEntry("71327166:8810", "SEH", "See-Spital Horgen");
		addEntry("71327166:8802", "SEK", "See-Spital Kilchberg");
		addEntry("71283053", "SUE", "Sune-Egge");
		addEntry("71276559", "SSB", "Klinik Susenberg");
		addEntry("71294736", "TIE", "Klinik Tiefenbrunnen");
		addEntry("71273275", "TRI", "Stadtspital Triemli");
		addEntry("71382586", "URO", "Uroviva Klinik für Urologie");
		addEntry("71272910", "UST", "Spital Uster");
		addEntry("71291845", "USZ", "UniversitätsSpital Zürich");
		addEntry("71273254", "WAI", "Stadtspital Waid");
		addEntry("71294542", "ZOL", "Spital Zollikerberg");

		addEntry("71298505", "KSH", "Kantonsspital Schaffhausen");
		addEntry("82284237", "CKI", "RehaClinic Kilchberg");
		addEntry("80755601", "ZOL", "RehaClinic Zollikerberg");
		addEntry("71281873", "ZHD", "Zürcher RehaZentrum Davos");
		addEntry("71281889", "ZHW", "Zürcher RehaZentrum Wald");
		addEntry("71274918", "FRA", "Frankental");
		addEntry("71275670", "HOH", "Privatklinik Hohenegg");
		addEntry("71277725", "FOR", "Forel Klinik");
		addEntry("71281894", "CLI", "Clienia Privatklinik SchlÃ¶ssli");
		addEntry("71289631", "KIL", "Sanatorium Kilchberg");
		addEntry("71291866", "IPW", "Integrierte Psychiatrie Winterthur");
		addEntry("71292105", "PUK", "Psychiatrische UniversitÃ¤tsklinik ZÃ¼rich");
		addEntry("71318439", "SOM", "Modellstation SOMOSA");
		addEntry("84363279", "AK1", "AK1");
		addEntry("71282018", "AK2", "AK2");
	}

	/**
	 * Duplicate keys overwrite: a repeated identifier replaces its code and name, and a repeated
	 * code keeps only the last identifier in codeToNumber.
	 */
	private static void addEntry(String number, String code, String name) {
		numberToCode.put(number, code);
		numberToName.put(number, name);
		codeToNumber.put(code, number);
	}

	/**
	 * Tries the combined key first, then the plain identifier. For example, ("71327166", "8810")
	 * returns "SEH", and role "1234" falls back to "SEE". It returns null when neither key exists,
	 * and a null identifier throws from TreeMap.get.
	 */
	public static String lookupCode(String number, String role) {
		if (numberToCode.containsKey(number + ":" + role))
			return (String) numberToCode.get(number + ":" + role);

		return (String) numberToCode.get(number);
	}
}
