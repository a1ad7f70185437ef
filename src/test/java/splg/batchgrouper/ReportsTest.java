/*
 * Runs the batch on three fixed cases with various report switches and compares the written files
 * line by line or as parsed rows. setUp writes the cases, lines reads any file of 2_output as
 * ISO-8859-1, gaf turns 5_GAF.csv into maps keyed by column name, and row finds the first of those
 * maps holding a given value. The last test runs the full switch set on a copy of the sample home,
 * once with and once without --verbose.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The report files the batch writes beside 1_SPLG.txt, each with its switch.
 */
class ReportsTest extends BatchTest {

	@BeforeEach
	void setUp() throws Exception {
		// R1 has two operators and GGW and DMB with leading zeros, R2 no operator and both lie at
		// site 71291845; R3 lies at 71283734, so the site reports count 2 and 1 cases.
		home.write("1_input/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=R1;agey=67;ggw=0250;dmb=0000;falltyp=A:3:1",
						"C61", "605012[[7601000000017:1],[7601000000024:4]]")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=R2;agey=72;falltyp=A:3:1", "N40", "602910")
				+ TestHome.textCase("burnr=71283734;plz=8008;wohnkanton=ZH;fallid=R3;agey=70;falltyp=A:3:1",
						"T840", "815411[[7601000000031:1]]"));
	}

	private List<String> lines(String file) throws Exception {
		// Reads through home.dir, so only the default output folder is reachable, not one set by
		// --outdir.
		return Files.readAllLines(home.dir.resolve("2_output/" + file), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The rows of 5_GAF.csv as maps from column name to value.
	 */
	private List<Map<String, String>> gaf() throws Exception {
		List<String> lines = lines("5_GAF.csv");
		// Limit -1 keeps trailing empty fields, so empty last columns still line up with the
		// header; a line with fewer fields than the header makes values[i] throw.
		String[] header = lines.get(0).split(";", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		// subList(1, size) skips the header line; if two columns share a name the later value wins
		// in the map.
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split(";", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < header.length; i++) {
				row.put(header[i], values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns the first row whose column equals value; value.equals tolerates rows without that
	 * column, and no match fails the test with all rows listed.
	 */
	private static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
		for (Map<String, String> row : rows) {
			if (value.equals(row.get(column))) {
				return row;
			}
		}
		throw new AssertionError("no row with " + column + "=" + value + " in " + rows);
	}

	@Test
	void withoutSwitchesOnlyTheCaseFileTheLogAndTheOperatorReportAreWritten() throws Exception {
		home.run("--de");
		// The header plus one line per case of the three.
		assertEquals(4, lines("1_SPLG.txt").size());
		assertTrue(home.exists("2_output/6_log.txt"));
		assertTrue(home.exists("2_output/7_OperateureNachweis.txt"));
		for (String report : new String[] {"2_SPLG_Klinik.csv", "3_MFZ_Klinik.csv", "4_MFZ_Operateur.csv", "5_GAF.csv"}) {
			assertFalse(home.exists("2_output/" + report), report);
		}
	}

	@Test
	void siteAndSurgeonReportsCountTheCasesWithTheirHeadersAndFooters() throws Exception {
		String log = home.run("--de", "--splg", "--mfz", "--mfzo");
		// One column per site: R1 and R2 give URO1.1.1 1 and URO1 1 at 71291845, total 2, R3 gives
		// BEW7.3 1 at 71283734, total 1; groups without cases, such as BP and PAL, are still
		// listed with 0.
		assertEquals(Arrays.asList(
				"SPLG Spital, Definition 2019.1",
				"BUR;;71291845;71283734",
				"PLZ;;8091;8008",
				"SKZ;;;",
				"'BP;;0;0",
				"'URO1.1.1;;1;0",
				"'URO1;;1;0",
				"'BEW7.3;;0;1",
				"'PAL;;0;0",
				"Total;;2;1",
				"Akutsomatik, SPLG 2019.1"), lines("2_SPLG_Klinik.csv"));
		assertEquals(Arrays.asList(
				"MFZ Spital, Definition 2019.1",
				"BUR;;71291845;71283734",
				"PLZ;;8091;8008",
				"SKZ;;;",
				"'URO1.1.1;10;1;0",
				"'BEW7.3;10;0;1",
				"Akutsomatik, SPLG 2019.1"), lines("3_MFZ_Klinik.csv"));
		// One column per group with operator points: …017 gets 1.0 for URO1.1.1 and …024 0.0, …031
		// gets 1.0 for BEW7.3, and the MFZ row gives 10 and 15.
		assertEquals(Arrays.asList(
				"MFZ Operateur, Definition 2019.1",
				"SPLG;\"URO1.1.1\";\"BEW7.3\"",
				"MFZ;10;15",
				"'7601000000017;1.0;",
				"'7601000000024;0.0;",
				"'7601000000031;;1.0",
				"Akutsomatik, SPLG 2019.1"), lines("4_MFZ_Operateur.csv"));
		assertTrue(log.contains("2_SPLG_Klinik.csv: 2 Standorte, 3 Fälle"), log);
		assertTrue(log.contains("3_MFZ_Klinik.csv: 2 Standorte, 2 MFZ-Einträge"), log);
		assertTrue(log.contains("4_MFZ_Operateur.csv: 3 Zeilen"), log);
	}

	@Test
	void gafBasicLayoutHasARowPerCodeWithTheCatalogueColumns() throws Exception {
		String log = home.run("--de", "--gaf");
		List<Map<String, String>> rows = gaf();
		// Six rows, one per code: each of the three cases has one diagnosis and one CHOP code,
		// which the log reports as 3 cases and 6 lines.
		assertEquals(6, rows.size());
		assertTrue(lines("5_GAF.csv").get(0).startsWith("BURNR;PLZ;SKZ;FALLID;FALLTYP;SPLG;LACTRL;LACTRLCODE;MFZ;MFZO;ERRORCODE;AGE;SSW;GGW;DMB;HD;"));
		// The CHOP code 605012 is looked up by its written form.
		Map<String, String> chop = row(rows, "CODE", "Z60.50.12");
		assertEquals("R1", chop.get("FALLID"));
		assertEquals("0", chop.get("HD"));
		assertEquals("1", chop.get("CATALOG"));
		assertEquals("6", chop.get("LENGTH"));
		assertEquals("Radikale Prostatektomie, laparoskopisch", chop.get("CODETEXT"));
		assertEquals("1", chop.get("CHILD"));
		assertEquals("URO1.1.1", chop.get("LG01"));
		assertEquals("URO1", chop.get("LG02"));
		assertEquals("[7601000000017:1],[7601000000024:4]", chop.get("OPERATEURE"));
		// Numbers are read without leading zeros, and a DMB of 0 is written empty.
		assertEquals("250", chop.get("GGW"));
		assertEquals("", chop.get("DMB"));
		// A code the catalogue does not hold gets its length and code only; a CHOP code is formatted.
		Map<String, String> icd = row(rows, "CODE", "C61");
		assertEquals("1", icd.get("HD"));
		assertEquals("0", icd.get("CATALOG"));
		assertEquals("3", icd.get("LENGTH"));
		assertEquals("", icd.get("CODETEXT"));
		Map<String, String> uncatalogued = row(rows, "CODE", "Z60.29.10");
		assertEquals("R2", uncatalogued.get("FALLID"));
		assertEquals("6", uncatalogued.get("LENGTH"));
		assertEquals("", uncatalogued.get("LG01"));
		assertTrue(log.contains("5_GAF.csv: 3 Fälle, 6 Zeilen"), log);
	}

	@Test
	void gafWideLayoutWithVerbose() throws Exception {
		home.run("--de", "--gaf", "--verbose");
		List<Map<String, String>> rows = gaf();
		// --verbose gives the wide layout with DRG, MDC, CW and PCCL columns and without HD;
		// FALLZAHL is 1 on the diagnosis row and 0 on the CHOP row of the same case.
		assertTrue(lines("5_GAF.csv").get(0).startsWith("BURNR;PLZ;SKZ;FALLID;MKCODE;FALLZAHL;SPLG;DRG;MDC;CW;PCCL;LACTRL;"));
		assertFalse(rows.get(0).containsKey("HD"));
		assertEquals("1", row(rows, "CODE", "C61").get("FALLZAHL"));
		Map<String, String> chop = row(rows, "CODE", "Z60.50.12");
		assertEquals("0", chop.get("FALLZAHL"));
		assertEquals("ZH", chop.get("WK"));
		assertEquals("67", chop.get("AGE_Y"));
		assertEquals("URO1.1.1", chop.get("LG01"));
	}

	@Test
	void readmeBatchCommandOnTheSampleWritesEveryReport() throws Exception {
		// The sample folder, below basedir or the working directory, is copied without its output
		// folder, so every report checked here is written by these runs.
		TestHome copy = new TestHome(tmp.resolve("sample"), Paths.get(System.getProperty("basedir", "."), "sample"));
		// Both runs use every report switch; the second adds --verbose, so the wide GAF layout
		// runs on the sample too, and each run must write all seven files and five cases.
		for (String[] args : new String[][] {{"--akut", "--splg", "--mfz", "--mfzo", "--gaf"}, {"--akut", "--splg", "--mfz", "--mfzo", "--gaf", "--verbose"}}) {
			copy.run(args);
			for (String report : new String[] {"1_SPLG.txt", "2_SPLG_Klinik.csv", "3_MFZ_Klinik.csv", "4_MFZ_Operateur.csv", "5_GAF.csv", "6_log.txt", "7_OperateureNachweis.txt"}) {
				assertTrue(copy.exists("2_output/" + report), report);
			}
			assertEquals(5, copy.splg().size());
		}
	}
}
