package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Operator points (MFZO column of 1_SPLG.txt) and the checks that 7_OperateureNachweis.txt
 * reports for each surgeon. Anna (…017) is admitted and qualified for URO1.1.1, Beat (…024) is
 * qualified for nothing, Carla (…031) is admitted and qualified for BEW7.3, Dora (…048) is
 * qualified but not admitted, Erik (…055) has points of 2017 but no admission, …062 is unknown to
 * Medreg.
 */
class OperatorPointsTest extends BatchTest {

	private static String knee(String burnr, String plz, String fallid, String operators) {
		return TestHome.textCase("burnr=" + burnr + ";plz=" + plz + ";wohnkanton=ZH;fallid=" + fallid + ";agey=70;falltyp=A:3:1",
				"T840", "815411" + operators);
	}

	/**
	 * The lines reported for one surgeon, up to the next surgeon.
	 */
	private String reportOf(String gln) throws Exception {
		String report = home.read("2_output/7_OperateureNachweis.txt");
		int start = report.indexOf("GLN " + gln);
		int end = report.indexOf("=====", start);
		return report.substring(start, end == -1 ? report.length() : end);
	}

	@Test
	void admittedNotAdmittedAndNewSurgeons() throws Exception {
		home.write("1_input/faelle.txt", knee("71291845", "8091", "N1", "[[7601000000031:1]]")
				+ knee("71291845", "8091", "N2", "[[7601000000055:1]]")
				+ knee("71291845", "8091", "N3", "[[7601000000048:1]]")
				+ knee("71291845", "8091", "", "[[7601000000031:1]]"));
		home.run("--de");
		// A case without a FALLID is reported too.
		assertTrue(reportOf("7601000000031").contains("USZ, 71291845, 8091, FALLID=\n"));
		assertTrue(reportOf("7601000000031").contains("Erstoperateur besitzt Zulassung für SPLG BEW7.3"));
		assertTrue(reportOf("7601000000055").contains("Erstoperateur ist nicht zugelassen für SPLG BEW7.3"));
		assertTrue(reportOf("7601000000048").contains("Erstoperateur ist neu und hat temporäre Zulassung für SPLG BEW7.3"));
		Map<String, String[]> rows = home.splg();
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3]]", rows.get("N1")[9]);
		// BEW7.3 notes whether the case concerns the hip or the knee.
		assertEquals("knee", rows.get("N1")[11]);
		assertTrue(reportOf("7601000000031").contains("Anmerkung:     BEW7.3 betrifft Knie"));
		assertEquals("[[BEW7.3*0.0]7601000000055,[BEW7.3]]", rows.get("N2")[9]);
		assertEquals("[[BEW7.3*1.0]7601000000048,[BEW7.3]]", rows.get("N3")[9]);
	}

	@Test
	void qualificationFromMedregAndRules() throws Exception {
		home.write("1_input/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=Q1;agey=67;falltyp=A:3:1", "C61", "605012[[7601000000017:1]]")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=Q2;agey=67;falltyp=A:3:1", "C61", "605012[[7601000000024:1]]")
				+ knee("71291845", "8091", "Q3", "[[7601000000062:1]]"));
		home.run("--de");
		assertTrue(reportOf("7601000000017").contains("Qualifikation: Ist qualifiziert für SPLG URO1.1.1"));
		assertTrue(reportOf("7601000000017").contains("Schwerpunkt Operative Urologie"));
		assertTrue(reportOf("7601000000024").contains("Qualifikation: Ist nicht qualifiziert für SPLG URO1.1.1"));
		assertTrue(reportOf("7601000000062").contains("Qualifikation: Medreg-Daten nicht vorhanden, keine Checks möglich"));
		assertTrue(home.read("2_output/7_OperateureNachweis.txt").contains("GLN ohne Medreg Infos\n\n7601000000062"));
		Map<String, String[]> rows = home.splg();
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", rows.get("Q1")[9]);
		// Not qualified and not admitted: the surgeon no longer counts.
		assertEquals("[[URO1.1.1*0.0]7601000000024,[URO1.1.1]]", rows.get("Q2")[9]);
		// Without Medreg data no check is possible, and the new surgeon keeps counting.
		assertEquals("[[BEW7.3*1.0]7601000000062,[BEW7.3]]", rows.get("Q3")[9]);
	}

	@Test
	void formulaScoringWithLicenceDataSharesThePointsOfAPair() throws Exception {
		home.write("1_input/faelle.txt", knee("71291845", "8091", "P1", "[[7601000000031:1],[7601000000048:2]]")
				+ knee("71291845", "8091", "P2", "[[7601000000055:1],[7601000000031:4]]"));
		home.run("--de");
		assertEquals("[[BEW7.3*0.5]7601000000031,[BEW7.3*0.5]7601000000048,[BEW7.3]]", home.splg().get("P1")[9]);
		// Only the second counts: it takes the whole point.
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3*0.0]7601000000055,[BEW7.3]]", home.splg().get("P2")[9]);
	}

	@Test
	void tableScoringWithoutLicenceDataFollowsTheRoles() throws Exception {
		Files.delete(home.lib("Akut").resolve("MFZO_Zulassung_2019.dat"));
		home.write("1_input/faelle.txt", knee("71291845", "8091", "P1", "[[7601000000031:1],[7601000000048:2]]")
				+ knee("71291845", "8091", "P2", "[[7601000000048:1]]"));
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		// Roles 1 and 2, both active: the first operator takes the whole point.
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3*0.0]7601000000048,[BEW7.3]]", rows.get("P1")[9]);
		assertEquals("[[BEW7.3*1.0]7601000000048,[BEW7.3]]", rows.get("P2")[9]);
		assertTrue(reportOf("7601000000031").contains("Erstoperateur ist neu und hat temporäre Zulassung"));
	}

	@Test
	void ang3PairCountsTwiceWhenTheSecondIsQualifiedForAng3AndTheFirstForGef3() throws Exception {
		Path lib = home.lib("Akut");
		Files.write(lib.resolve("def2019.1.dat"), Arrays.asList("----------", "GEF.txt", "sort=4", "----------",
				"GEF_ANG3.txt", "sort=50", "mfz-operateur=10", "----------", "GEF_ANG3_1.txt", "min-groups-required=1", "----------",
				"GEF_ANG3_1_a.txt", "min-codes-required=1", "CHOP,395011,mfzs,mfzo"), StandardOpenOption.APPEND);
		Files.write(lib.resolve("MFZO_Medreg.dat"), Arrays.asList("7,7601000000079,Dr. med. Fritz Angio,Winterthur,titel,Facharzt Angiologie,2011,FMH,NA",
				"8,7601000000086,Dr. med. Gina Gefass,Winterthur,titel,Facharzt Gefasschirurgie,2012,FMH,NA"), StandardOpenOption.APPEND);
		Files.write(lib.resolve("MFZO_Rules.dat"), Arrays.asList("ANG3", "\"Facharzt Angiologie\"", "GEF3", "\"Facharzt Gefasschirurgie\""),
				StandardOpenOption.APPEND);
		home.write("1_input/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=A1;agey=70;falltyp=A:3:1", "I702", "395011[[7601000000086:1],[7601000000079:4]]")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=A2;agey=70;falltyp=A:3:1", "I702", "395011[[7601000000079:1],[7601000000086:4]]"));
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		// …086 is qualified for GEF3 and …079 for ANG3: only with …079 second does each get factor 2.
		assertEquals("[[ANG3*1.0]7601000000079,[ANG3*1.0]7601000000086,[ANG3]]", rows.get("A1")[9]);
		assertEquals("[[ANG3*1.0]7601000000079,[ANG3*0.0]7601000000086,[ANG3]]", rows.get("A2")[9]);
	}

	@Test
	void correctionsMapAGlnAndKeepOnlyTheCoreTeam() throws Exception {
		// At 71283734 the GLN …099 stands for …031, and only …031 belongs to the BEW7.3 core team.
		home.write("1_input/faelle.txt", knee("71283734", "8008", "K1", "[[7601000000099:1],[7601000000048:4]]"));
		String log = home.run("--de");
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3]]", home.splg().get("K1")[9]);
		assertTrue(reportOf("7601000000048").contains("Qualifikation: Disqualifiziert da nicht Teil Kernteam"));
		assertTrue(log.contains("71283734_bew7.3:"), log);
	}
}
