/*
 * Each test writes input files into the fresh home from BatchTest, runs the batch with
 * command-line flags, and checks rows of 1_SPLG.txt by case id and column index. Records for the
 * delimited formats are built from arrays of empty strings with only the needed positions set, so
 * each test pins the positions its format reads. The same code pairs recur across formats with the
 * same expected groups, for example C61 with 605012 giving URO1.1.1 and T840 with 815411 giving
 * BEW7.3.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every input format is detected, read and grouped by the batch; columns of 1_SPLG.txt: 2 SKZ,
 * 3 FALLID, 4 FALLTYP, 5 SPLG, 6 LACTRL, 9 MFZO.
 */
class InputFormatsTest extends BatchTest {

	/**
	 * Every slot starts as "" so String.join writes the full count of separators; 128 fields give
	 * 127 semicolons.
	 */
	private static String[] fields(int count) {
		String[] f = new String[count];
		Arrays.fill(f, "");
		return f;
	}

	@Test
	void splgTextCaseWithOperators() throws Exception {
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=T1;agey=67;falltyp=A:3:1",
				"C61", "605012[[7601000000017:1]]")
				+ TestHome.textCase("burnr=71291845;plz=;wohnkanton=ZH;fallid=T2;agey=67;falltyp=A:3:1", "C61", "605012[[7601000000017]]"));
		String log = home.run("--de");
		String[] row = home.splg().get("T1");
		assertEquals("URO1.1.1", row[5]);
		assertEquals("A:3:1", row[4]);
		assertEquals("0", row[6]);
		// The MFZO column lists each operator's group and points in the LgPunkt form, then the
		// group list. The single operator with role 1 holds the whole 1.0 point.
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", row[9]);
		assertTrue(log.contains("faelle.txt..."), log);
		// An empty postal code and an operator without a role are read as they stand.
		assertEquals("", home.splg().get("T2")[1]);
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", home.splg().get("T2")[9]);
	}

	@Test
	void splgXmlCases() throws Exception {
		home.write("1_input/faelle.xml", "<?xml version=\"1.0\"?>\r\n<splg-xml>\r\n"
				+ " <fall burnr=\"71291845\" plz=\"8091\" wohnkanton=\"ZH\" fallid=\"X1\" agey=\"70\" falltyp=\"A:3:1\">\r\n"
				+ "  <diagnose rang=\"0\" code=\"T840\"/>\r\n"
				+ "  <behandlung rang=\"0\" code=\"815411\"><operateur gln=\"7601000000031\" rolle=\"1\"/></behandlung>\r\n"
				+ " </fall>\r\n"
				+ " <fall burnr=\"71291845\" plz=\"8091\" wohnkanton=\"ZH\" fallid=\"X2\" agey=\"70\" falltyp=\"A:3:1\">\r\n"
				+ "  <diagnose rang=\"0\" code=\"N40\"/>\r\n"
				+ " </fall>\r\n</splg-xml>\r\n");
		// The second case has no treatment, so its group URO1 comes from the diagnosis alone.
		home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("BEW7.3", rows.get("X1")[5]);
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3]]", rows.get("X1")[9]);
		assertEquals("URO1", rows.get("X2")[5]);
	}

	@Test
	void splgJsonCasesAndOtherFormat() throws Exception {
		// The second case gives numbers and a null where text is usual. The assertions show that
		// the number 3000000001 keys its row as "3000000001" and that the null falltyp prints as
		// "-".
		home.write("1_input/faelle.json", "{\"format\": \"splg-json\", \"falls\": [\r\n"
				+ " {\"burnr\": \"71291845\", \"plz\": \"8091\", \"wohnkanton\": \"ZH\", \"fallid\": \"J1\", \"agey\": \"64\", \"falltyp\": \"A:3:1\",\r\n"
				+ "  \"diagnosen\": [{\"code\": \"T840\", \"rang\": \"0\"}],\r\n"
				+ "  \"behandlungen\": [{\"code\": \"815411\", \"seitigkeit\": \"2\", \"rang\": \"0\",\r\n"
				+ "    \"operateure\": [{\"gln\": \"7601000000031\", \"rolle\": \"1\"}, {\"gln\": 7601000000048, \"rolle\": \"4\"}]}]},\r\n"
				+ " {\"burnr\": \"71291845\", \"plz\": \"8091\", \"wohnkanton\": \"ZH\", \"fallid\": 3000000001, \"agey\": 64, \"cw\": 1.234e0, \"falltyp\": null,\r\n"
				+ "  \"diagnosen\": [{\"code\": \"N40\"}], \"behandlungen\": []}\r\n"
				+ "]}\r\n");
		// A file whose format member differs is reported with the parse message, and its case J3
		// never reaches the output.
		home.write("1_input/fremd.json", "{\"format\": \"anderes\", \"falls\": [{\"fallid\": \"J3\"}]}\r\n");
		String log = home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("BEW7.3", rows.get("J1")[5]);
		// The two operators, with roles 1 and 4, share the point at 0.5 each.
		assertEquals("[[BEW7.3*0.5]7601000000031,[BEW7.3*0.5]7601000000048,[BEW7.3]]", rows.get("J1")[9]);
		assertEquals("URO1", rows.get("3000000001")[5]);
		assertEquals("-", rows.get("3000000001")[4]);
		assertFalse(rows.containsKey("J3"));
		assertTrue(log.contains("Failed to parse json file fremd.json"), log);
	}

	@Test
	void splgAppRecord() throws Exception {
		// Positions 24 to 26 come back joined as A:3:1 in column 4, and position 127 holds the
		// treatment.
		String[] f = fields(128);
		f[0] = "71291845"; f[1] = "8091"; f[2] = "ZH"; f[3] = "A1"; f[4] = "72";
		f[24] = "A"; f[25] = "3"; f[26] = "1";
		// N40 followed by two empty colon-separated parts still groups to URO1.
		f[27] = "N40::";
		f[127] = "602910";
		String first = String.join(";", f);
		// The second record reuses the same array, so only the case id, diagnosis and treatment
		// change.
		f[3] = "A2"; f[27] = "C61"; f[127] = "605012[[7601000000017]]";
		home.write("1_input/app.csv", first + "\r\n" + String.join(";", f) + "\r\n");
		home.run("--de");
		String[] row = home.splg().get("A1");
		assertEquals("URO1", row[5]);
		assertEquals("A:3:1", row[4]);
		assertEquals("0", row[6]);
		// An operator without a role still counts.
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", home.splg().get("A2")[9]);
	}

	@Test
	void prismaRecordTakesTheYearFromTheFileName() throws Exception {
		String[] f = fields(240);
		f[0] = "71291845"; f[5] = "8091"; f[9] = "P1"; f[10] = "70"; f[13] = "3"; f[25] = "A";
		f[44] = "ZH"; f[52] = "1";
		f[83] = "C61";
		f[234] = "605012";
		f[47] = "7601000000017;1;6000";
		String first = String.join("\t", f);
		f[9] = "P2"; f[47] = "7601000000017:1:6000";
		home.write("1_input/prisma_19F.txt", first + "\r\n" + String.join("\t", f) + "\r\n");
		home.run("--de");
		// An operator column without ';' is kept whole, without a role.
		assertEquals("URO1.1.1", home.splg().get("P2")[5]);
		String[] row = home.splg().get("P1");
		assertEquals("USZ", row[2]);
		assertEquals("URO1.1.1", row[5]);
		// The home canton sits in column 44 only in the layout after 2015, so the list is found.
		assertEquals("0", row[6]);
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", row[9]);
	}

	/**
	 * Builds an MB line of 28 pipe-separated fields (27 pipes) and an MD line of 677 fields, with
	 * the case id at MD position 662 and the treatment at 154.
	 */
	private static String msBfsCase(String fallid, String icd, String chop) {
		String[] mb = fields(28);
		mb[0] = "MB"; mb[1] = "71291845"; mb[5] = "A"; mb[12] = "67"; mb[13] = "ZH01"; mb[19] = "3";
		String[] md = fields(677);
		md[0] = "MD"; md[1] = "8091"; md[3] = icd; md[154] = chop; md[662] = fallid; md[676] = "1";
		return String.join("|", mb) + "\r\n" + String.join("|", md) + "\r\n";
	}

	@Test
	void msBfsRecords() throws Exception {
		// The MX header and the short "MB|Kopfzeile" line produce no case, which is why the row
		// count is 2. The ZO line gives M1 its operator through burnr and case id.
		home.write("1_input/msbfs.dat", "MX|2019|KSW|1|1|1\r\nMB|Kopfzeile\r\n"
				+ msBfsCase("M1", "C61", "605012")
				+ "ZO|71291845|M1|7601000000017|1|1|4.3.V10\r\n"
				+ msBfsCase("M2", "N40", "602910"));
		String log = home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals(2, rows.size());
		assertEquals("KSW", rows.get("M1")[2]);
		assertEquals("URO1.1.1", rows.get("M1")[5]);
		assertEquals("0", rows.get("M1")[6]);
		assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", rows.get("M1")[9]);
		assertEquals("URO1", rows.get("M2")[5]);
		assertTrue(log.contains("2 Fälle"), log);
	}

	@Test
	void swissDrgRecordsWithFourteenFields() throws Exception {
		// The SKZ column comes back as the upper-case prefix of the file name, KSW here and KSH
		// for ksh_2019.dat below. The first field of each line is the case id.
		home.write("1_input/ksw_2019.dat", "S0;0;3;3000|38;W;20190101;01;20190105;00;0;0;J189;605:L:20190101;\r\n"
				+ "S1;67;0;0;M;1;01;20190301;00;3;0;C61;605012:R:20190305;\r\n"
				+ "S2;72;0;0;M;1;01;20190301;00;3;0;N40;602910;\r\n");
		String log = home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals(3, rows.size(), log);
		assertEquals("KSW", rows.get("S1")[2]);
		assertEquals("KSW", rows.get("S0")[2]);
		assertEquals("URO1.1.1", rows.get("S1")[5]);
		// Without burnr there is no service list.
		assertEquals("99", rows.get("S1")[6]);
		assertEquals("URO1", rows.get("S2")[5]);
	}

	@Test
	void swissDrgLegacyRecordsAndABadLine() throws Exception {
		String[] f = fields(111);
		f[0] = "L1"; f[1] = "67"; f[2] = "0"; f[3] = "0"; f[4] = "M"; f[10] = "T840"; f[110] = "815411:L:20190301";
		String[] g = fields(111);
		g[0] = "L2"; g[1] = "72"; g[2] = "0"; g[3] = "0"; g[4] = "M"; g[10] = "N40"; g[110] = "602910";
		home.write("1_input/ksh_2019.dat", String.join(";", f) + "\r\nkaputt\r\n" + String.join(";", g) + "\r\n");
		String log = home.run("--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("KSH", rows.get("L1")[2]);
		assertEquals("BEW7.3", rows.get("L1")[5]);
		assertEquals("URO1", rows.get("L2")[5]);
		assertTrue(log.contains("Failed to parse line 2"), log);
	}

	@Test
	void operatorFileAssignsItsRolesBeforeGrouping() throws Exception {
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=R1;agey=70;falltyp=A:3:1",
				"T840", "815411"));
		// An entry without a procedure code belongs to no treatment and leaves the others as they are.
		home.write("1_input/operateure.csv", "OPERATEURE\r\nR1;71291845;;7601000000048;4\r\nR1;71291845;Z81.54.11;7601000000031;1\r\n");
		String log = home.run("--de");
		assertEquals("[[BEW7.3*1.0]7601000000031,[BEW7.3]]", home.splg().get("R1")[9]);
		assertTrue(log.contains("1 Fall mit Operateuren"), log);
	}

	@Test
	void sdepFileAssignsRolesFromTheirTypeAndActivity() throws Exception {
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=Z1;agey=70;falltyp=A:3:1",
				"T840", "815411"));
		// Both ZO lines for Z1 reach the case, and their two operators share the point at 0.5
		// each.
		home.write("1_input/sdep.dat", "ZK|2019\r\n"
				+ "ZO|71291845|Z1|7601000000031|1|1|4.3.V10\r\n"
				+ "ZO|71291845|Z1|7601000000048|2|1|4.3.V10\r\n");
		home.run("--de");
		assertEquals("[[BEW7.3*0.5]7601000000031,[BEW7.3*0.5]7601000000048,[BEW7.3]]", home.splg().get("Z1")[9]);
	}

	@Test
	void sdepVoluntarinessReachesTheCaseOfItsBurnrAndCaseId() throws Exception {
		home.write("1_input/faelle.txt",
				TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=V1;agey=40;falltyp=A:3:5", "F322", "")
				+ TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=V2;agey=40;falltyp=A:3:5", "F322", ""));
		// The ZP line names only case V1, so V2, with the same burnr but another case id, keeps
		// group AFS. The --psy flag runs the psychiatry grouping.
		home.write("1_input/sdep.dat", "ZK|2019\r\nZP|71291845|V1||||1\r\n");
		home.run("--psy", "--de");
		Map<String, String[]> rows = home.splg();
		assertEquals("FU", rows.get("V1")[5]);
		assertEquals("AFS", rows.get("V2")[5]);
	}

	@Test
	void unknownFormatIsReportedAndTheRunGoesOn() throws Exception {
		// A file in an unknown format is reported, and the other input files are still read.
		home.write("1_input/notiz.txt", "Hallo\r\n");
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=U1;agey=70;falltyp=A:3:1",
				"N40", ""));
		String log = home.run("--de");
		assertTrue(log.contains("Input Datei notiz.txt hat unbekanntes Format und wird nicht gelesen"), log);
		assertEquals("URO1", home.splg().get("U1")[5]);
	}

	@Test
	void infileReplacesTheInputFolder() throws Exception {
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=I1;agey=70;falltyp=A:3:1",
				"N40", ""));
		Path extra = home.write("extra/einzeln.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=ZH;fallid=I2;agey=70;falltyp=A:3:1",
				"T840", "815411"));
		// With --infile only the given file is read; I1 in 1_input is ignored, so exactly one row
		// is left.
		home.run("--de", "--infile", extra.toString());
		Map<String, String[]> rows = home.splg();
		assertEquals(1, rows.size());
		assertEquals("BEW7.3", rows.get("I2")[5]);
	}
}
