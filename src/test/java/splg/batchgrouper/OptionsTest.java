/*
 * Runs the batch grouper on small case files with a settings file and with command line switches,
 * then checks which output files appear, what the case rows hold and what the log or standard
 * output prints. Most tests call the grouper in the test's own JVM through home.run and read back
 * 1_SPLG.txt, the CSV reports and the returned log. The last test starts a separate java process
 * so that the exit status can be read. The helpers start and output belong together: start
 * launches the process and output drains it before the status is read.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * SPLG_settings.ini and the command line options of the batch.
 */
class OptionsTest extends BatchTest {

	/**
	 * Builds one case at site 71291845 with the given FALLID and home canton; T840 with CHOP
	 * 815411 is expected to group to BEW7.3, which the first test asserts.
	 */
	private static String knee(String fallid, String kanton) {
		return TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=" + kanton + ";fallid=" + fallid + ";agey=70;falltyp=A:3:1", "T840", "815411");
	}

	@Test
	void settingsFileSwitchesReportsAndMovesFoldersAndTheCommandLineOverridesIt() throws Exception {
		// The three bytes are written ahead of the UTF-8 settings text, so the reader must accept
		// them before the first comment line and still find every entry.
		byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		// SPLG=1 and MFZ=1 switch on reports 2 and 3, DIR-IN and DIR-OUT move the folders, HEADER1
		// holds %SPLG%, which the first Klinik line shows as 2019.1, and the empty FOOTER1 gives
		// an empty last line; the section header and UNBEKANNT are both reported as unknown
		// entries.
		String settings = "; Test\r\n[Allgemein]\r\nUNBEKANNT=1\r\nSPLG=1\r\nMFZ=1\r\nDIR-IN=eingang\r\nDIR-OUT=ausgang\r\nHEADER1=Klinik Zürich %SPLG%\r\nFOOTER1=\r\n";
		Files.write(tmp.resolve("SPLG_settings.ini"), concat(bom, settings.getBytes(StandardCharsets.UTF_8)));
		home.write("eingang/faelle.txt", knee("E1", "ZH"));
		// The settings warnings go to standard output, not to the returned log, so System.out is
		// swapped for a buffer and put back in finally even when the run throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// --outdir overrides DIR-OUT, so ausgang is never created; --gaf adds 5_GAF.csv to the
			// reports switched on in the file, while 4_MFZ_Operateur.csv stays off.
			home.run("--de", "--gaf", "--outdir", tmp.resolve("anderswo").toString());
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Unbekannten Settings-Eintrag gefunden: UNBEKANNT"));
		assertTrue(printed.toString().contains("Unbekannten Settings-Eintrag gefunden: [Allgemein]"));
		assertFalse(home.exists("ausgang"));
		assertEquals("BEW7.3", home.splg("anderswo").get("E1")[5]);
		// Read as ISO-8859-1, the charset TestHome writes and reads with, so the ü of the header
		// compares equal.
		List<String> klinik = Files.readAllLines(tmp.resolve("anderswo/2_SPLG_Klinik.csv"), StandardCharsets.ISO_8859_1);
		assertEquals("Klinik Zürich 2019.1", klinik.get(0));
		assertEquals("", klinik.get(klinik.size() - 1));
		assertTrue(home.exists("anderswo/3_MFZ_Klinik.csv"));
		assertTrue(home.exists("anderswo/5_GAF.csv"));
		assertFalse(home.exists("anderswo/4_MFZ_Operateur.csv"));
	}

	/**
	 * Returns a new array of length a.length + b.length holding a followed by b; neither input is
	 * changed.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void rehaAndPsyGroupWithTheirDefinitionAndCountTheirCases() throws Exception {
		// The same case files hold different falltyp codes per area: 1 of the 2 rehabilitation
		// cases and 2 of the 3 psychiatry cases are expected to count as closed stationary cases,
		// while all of them are counted as cases.
		home.write("reha/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=R1;agey=70;falltyp=A:3:3", "M161", "")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=R2;agey=70;falltyp=A:3:1", "M161", ""));
		// --indir and --outdir point each area at its own folders, so the rehabilitation output is
		// not overwritten by the psychiatry run that follows.
		String log = home.run("--de", "--reha", "--splg", "--indir", tmp.resolve("reha").toString(), "--outdir", tmp.resolve("out-reha").toString());
		assertEquals("MSK", home.splg("out-reha").get("R1")[5]);
		assertTrue(log.contains("2 Fälle, davon 1 abgeschlossene stationäre Fälle"), log);
		assertTrue(home.read("out-reha/2_SPLG_Klinik.csv").contains("Rehabilitation, SPLG 2019.1"));

		home.write("psy/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=P1;agey=40;falltyp=A:3:5", "F322", "")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=P2;agey=40;falltyp=A:3:6", "F322", "")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=P3;agey=40;falltyp=A:3:3", "F322", ""));
		log = home.run("--de", "--psy", "--splg", "--indir", tmp.resolve("psy").toString(), "--outdir", tmp.resolve("out-psy").toString());
		assertEquals("AFS", home.splg("out-psy").get("P1")[5]);
		assertTrue(log.contains("3 Fälle, davon 2 abgeschlossene stationäre Fälle"), log);
		assertTrue(home.read("out-psy/2_SPLG_Klinik.csv").contains("Psychiatrie, SPLG 2019.1"));
	}

	@Test
	void frenchAndEnglishTextsInTheLogAndTheReportHeaders() throws Exception {
		home.write("1_input/faelle.txt", knee("L1", "ZH"));
		// The language switch changes the log texts and the report header; the second run on the
		// same home overwrites 2_SPLG_Klinik.csv, so its header shows the English text.
		String log = home.run("--fr", "--splg");
		assertTrue(log.contains("Le groupeur batch SPLG a démarré"), log);
		assertTrue(log.contains("1 cas, dont 1 cas stationnaires clos"), log);
		assertTrue(home.read("2_output/2_SPLG_Klinik.csv").startsWith("GPPH hôpital, définition 2019.1"));
		log = home.run("--en", "--splg");
		assertTrue(log.contains("SPLG batch grouper started"), log);
		assertTrue(home.read("2_output/2_SPLG_Klinik.csv").startsWith("SPLG hospital, definition 2019.1"));
	}

	@Test
	void kantonReplacesTheHomeCantonForTheServiceList() throws Exception {
		// The test home has no service list for BE at this site, so LACTRL is 99; with --kanton ZH
		// the list of ZH decides and gives 0, and the wide GAF row shows ZH as the home canton.
		home.write("1_input/faelle.txt", knee("K1", "BE"));
		home.run("--de", "--gaf", "--verbose");
		assertEquals("99", home.splg().get("K1")[6]);
		home.run("--de", "--gaf", "--verbose", "--kanton", "ZH");
		assertEquals("0", home.splg().get("K1")[6]);
		assertTrue(home.read("2_output/5_GAF.csv").contains(";A:3:1;ZH;70;"));
	}

	@Test
	void duplicateCaseIdsAreWarnedAtMost25TimesAFile() throws Exception {
		// 27 copies of one case, more than the 25 warnings the log may hold for a file.
		StringBuilder cases = new StringBuilder();
		for (int i = 0; i < 27; i++) {
			cases.append(knee("D1", "ZH"));
		}
		home.write("1_input/faelle.txt", cases.toString());
		String log = home.run("--de");
		// split with limit -1 keeps trailing empty pieces, so pieces minus one is exactly the
		// number of occurrences, even when the log ends with the message.
		assertEquals(25, log.split("Fall-ID 71291845_D1 ist doppelt", -1).length - 1, log);
		assertTrue(log.contains("Fall-ID 71291845_D1 ist doppelt\r\n...\r\n"), log);
		assertTrue(log.contains("27 Fälle"), log);
		// --suppress-fallid-check drops the duplicate check entirely, not only its output limit.
		log = home.run("--de", "--suppress-fallid-check");
		assertFalse(log.contains("ist doppelt"), log);
	}

	/**
	 * Starts the main class in a new JVM from target/classes below basedir, or below the working
	 * directory when that property is unset; SPLG_HOME is passed in the child's environment, not
	 * as a system property as TestHome.run does, and stderr is merged into stdout.
	 */
	private static Process start(Path splgHome, String... args) throws Exception {
		String javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String classes = Paths.get(System.getProperty("basedir", "."), "target", "classes").toString();
		List<String> command = new ArrayList<>(Arrays.asList(javaBin, "-cp", classes, "splg.batchgrouper.SPLGBatchGrouper"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("SPLG_HOME", splgHome.toString());
		return builder.start();
	}

	/**
	 * Reads the merged output to end of stream before waitFor, so the child never stalls on a full
	 * pipe, then decodes it as UTF-8.
	 */
	private static String output(Process process) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = process.getInputStream().read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		process.waitFor();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void missingInputOrDefinitionFolderEndsWithStatus3() throws Exception {
		// Files.delete fails on a non-empty folder, so this step needs 1_input to be empty; the
		// run must end with status 3 and name the missing path.
		Files.delete(tmp.resolve("1_input"));
		Process process = start(tmp, "--de");
		String printed = output(process);
		assertEquals(3, process.exitValue(), printed);
		assertTrue(printed.contains("Input " + tmp + File.separator + "1_input existiert nicht"), printed);

		// With 1_input back, a --libdir lacking the definition gives status 3 too, and the message
		// shows the derived path, libdir plus Akut/2019_spl23.
		Files.createDirectories(tmp.resolve("1_input"));
		process = start(tmp, "--de", "--libdir", tmp.resolve("fehlt").toString());
		printed = output(process);
		assertEquals(3, process.exitValue(), printed);
		assertTrue(printed.contains("SPLG-Definition " + tmp.resolve("fehlt/Akut/2019_spl23") + " existiert nicht"), printed);
	}
}
