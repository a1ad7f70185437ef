/*
 * Runs the batch on .sql input files whose cases come from a database, and checks the grouped rows
 * and the operator report. setUp takes the connection URL or skips the test; execute runs
 * statements over a fresh JDBC connection per call; createLongTable builds the one-row-per-record
 * table that the long-form and template tests share. The tests cover the wide form with one row
 * per case, the long form that joins consecutive rows into a case, a template filled with a WHERE
 * clause, and a failing connection that leaves a text case file still grouped.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Query files that read their cases from PostgreSQL. The database is named by SPLG_TEST_DB_URL
 * (environment or system property), which .ci/run sets for the server it starts.
 */
class QueryFileTest extends BatchTest {

	/**
	 * Set per test by setUp and used twice: for the test's own JDBC calls and inside the query
	 * files the batch reads, so both reach the same database.
	 */
	String url;

	@BeforeEach
	void setUp() throws Exception {
		// The system property wins over the environment variable; assumeTrue skips the test
		// instead of failing it when neither is set.
		url = System.getProperty("SPLG_TEST_DB_URL", System.getenv("SPLG_TEST_DB_URL"));
		assumeTrue(url != null, "SPLG_TEST_DB_URL is not set");
	}

	/**
	 * With no rows the SQL runs once as a plain statement; with rows it is prepared once and
	 * executed per row, each row's values bound to parameters 1 to n in order.
	 */
	private void execute(String sql, Object[]... rows) throws Exception {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (rows.length == 0) {
				try (Statement stmt = conn.createStatement()) {
					stmt.execute(sql);
				}
				return;
			}
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				for (Object[] row : rows) {
					for (int i = 0; i < row.length; i++) {
						stmt.setObject(i + 1, row[i]);
					}
					stmt.executeUpdate();
				}
			}
		}
	}

	/**
	 * Long form: one row per record of a case; record 0 the case, 1 a diagnosis, 2 a treatment, 3
	 * an operator.
	 */
	private void createLongTable() throws Exception {
		execute("DROP TABLE IF EXISTS faelle_lang");
		execute("CREATE TABLE faelle_lang (ord int, burnr text, plz text, fallid text, wohnkanton text, rn text, content text)");
		// Record 0 is 23 semicolon-separated fields, empty apart from A, 3 and 1 in the first
		// three and 67 in the fifth.
		String[] fall = new String[23];
		Arrays.fill(fall, "");
		fall[0] = "A"; fall[1] = "3"; fall[2] = "1"; fall[4] = "67";
		String record0 = String.join(";", fall);
		// ord fixes the row order: rows 1 to 5 are Q1, with a case, a diagnosis, a treatment and
		// two operator records, and rows 6 to 8 are Q2 without operators.
		execute("INSERT INTO faelle_lang VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] {1, "71291845", "8091", "Q1", "ZH", "0", record0},
				new Object[] {2, "71291845", "8091", "Q1", "ZH", "1", "0;C61;"},
				new Object[] {3, "71291845", "8091", "Q1", "ZH", "2", "0;605012;;;20190305"},
				new Object[] {4, "71291845", "8091", "Q1", "ZH", "3", "-;7601000000017;0;1;0"},
				new Object[] {5, "71291845", "8091", "Q1", "ZH", "3", "-;7601000000024;1;1;0"},
				new Object[] {6, "71291845", "8091", "Q2", "ZH", "0", record0},
				new Object[] {7, "71291845", "8091", "Q2", "ZH", "1", "0;N40;"},
				new Object[] {8, "71291845", "8091", "Q2", "ZH", "2", "0;602910;;;"});
	}

	/**
	 * The long-form column order, with ord first and the constant 'x' second; each test appends
	 * its own WHERE or ORDER BY clause.
	 */
	private static final String LONG_QUERY = "SELECT ord, 'x', burnr, plz, fallid, wohnkanton, rn, content FROM faelle_lang";

	@Test
	void wideQueryGivesOneCasePerRow() throws Exception {
		// 14 + 13 + 200 = 227 text columns; the insert fills only site, case, falltyp (s210 to
		// s212), one diagnosis in s300 and one treatment in s400.
		List<String> columns = new ArrayList<>();
		for (int i = 101; i <= 114; i++) columns.add("s" + i);
		for (int i = 200; i <= 212; i++) columns.add("s" + i);
		for (int i = 300; i <= 499; i++) columns.add("s" + i);
		execute("DROP TABLE IF EXISTS faelle_breit");
		execute("CREATE TABLE faelle_breit (" + String.join(" text, ", columns) + " text)");
		execute("INSERT INTO faelle_breit (s101, s102, s103, s104, s105, s210, s211, s212, s300, s400) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {"71291845", "8091", "ZH", "W1", "67", "A", "3", "1", "C61", "605012[[7601000000017:1]]"},
				new Object[] {"71291845", "8091", "ZH", "W2", "72", "A", "3", "1", "N40", "602910"},
				new Object[] {"71291845", "8091", "ZH", "W3", "67", "A", "3", "1", "C61", "605012[[7601000000017]]"});
		// A first line of "SQL Abfrage", then the URL, then the SELECT marks the wide form.
		home.write("1_input/breit.sql", "SQL Abfrage\r\n" + url + "\r\nSELECT * FROM faelle_breit\r\n");
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("URO1.1.1", rows.get("W1")[5]);
		assertEquals("A:3:1", rows.get("W1")[4]);
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", rows.get("W1")[9]);
		assertEquals("URO1", rows.get("W2")[5]);
		// An operator without a role still counts.
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", rows.get("W3")[9]);
	}

	@Test
	void longQueryJoinsConsecutiveRowsOfACase() throws Exception {
		createLongTable();
		// The "-- SQL-SPLG-GROUPER" line with the URL on the next comment line marks the long
		// form; ORDER BY ord keeps each case's rows consecutive, as the join into cases needs.
		home.write("1_input/lang.sql", "-- SQL-SPLG-GROUPER\r\n-- " + url + "\r\n" + LONG_QUERY + " ORDER BY ord\r\n");
		String log = home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals(2, rows.size(), log);
		assertEquals("USZ", rows.get("Q1")[2]);
		assertEquals("URO1.1.1", rows.get("Q1")[5]);
		assertEquals("URO1", rows.get("Q2")[5]);
		String report = home.read("2_output/7_OperateureNachweis.txt");
		// The (?!====) part keeps the match inside that GLN's block, so the role text must appear
		// before the next separator, not anywhere in the report.
		assertTrue(report.matches("(?s).*GLN 7601000000017((?!====).)*Ist Erstoperateur mit Rolle 1 .*"), report);
		assertTrue(report.matches("(?s).*GLN 7601000000024((?!====).)*Ist Zweitoperateur mit Rolle 4 .*"), report);
	}

	@Test
	void templatePutsTheWhereClauseIntoTheTemplateFromTheWorkingDirectory() throws Exception {
		createLongTable();
		// A relative path, so the folder is created below the working directory, not below the
		// home, where the batch is expected to look for templates.
		Path templates = Paths.get("12_Templates");
		Files.createDirectories(templates);
		Files.write(templates.resolve("template-7.sql"), ("-- SQL-SPLG-GROUPER\r\n-- " + url + "\r\n"
				+ LONG_QUERY + " WHERE {WHERE-CLAUSE} ORDER BY ord\r\n").getBytes(StandardCharsets.UTF_8));
		// "-- TEMPLATE 7" selects template-7.sql, and the next line replaces {WHERE-CLAUSE}, so
		// only Q2 is read.
		home.write("1_input/vorlage.sql", "-- TEMPLATE 7\r\nfallid = 'Q2'\r\n");
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals(1, rows.size());
		assertEquals("URO1", rows.get("Q2")[5]);
	}

	@Test
	void failingConnectionIsReportedAndTheRunGoesOn() throws Exception {
		String missing = url.replaceFirst("/[^/?]+(\\?|$)", "/gibt_es_nicht$1");
		home.write("1_input/lang.sql", "-- SQL-SPLG-GROUPER\r\n-- " + missing + "\r\n" + LONG_QUERY + "\r\n");
		// A text case file beside the failing query, which must still be grouped after the error
		// is logged.
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=T1;agey=70;falltyp=A:3:1", "N40", ""));
		String log = home.run("--de");
		assertTrue(log.contains("Failed to query case "), log);
		assertEquals("URO1", home.splg().get("T1")[5]);
	}
}
