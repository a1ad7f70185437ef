/*
 * Tests the grouper as a library: each test prepares a definition under a JUnit temporary
 * directory, opens an acute-care Grouper on its folder, groups semicolon-separated case lines and
 * checks the result. The first test also parses results back into GrouperOutput and renders them
 * as XML and JSON. The other two load the definition from a folder of entry files and from a
 * compressed, encrypted single file. Each Grouper is closed by try-with-resources.
 */
package splg.grouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.batchgrouper.TestHome;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.parse.SemicolonRecordParser;
import splg.data.fallzuteilung.Bereich;
import splg.output.grouper.GrouperOutput;
import splg.util.AesCipher;
import splg.util.Chunks;
import splg.util.Gzip;

/**
 * The library call: a definition folder loaded on its own, one case line grouped.
 */
class GrouperLibraryTest {

	@TempDir
	Path tmp;

	/**
	 * A case line: fallid, burnr, plz, home canton and age, diagnoses from field 14 and treatments
	 * from field 114.
	 */
	private static String line(String fallid, String age, String[] diagnoses, String treatment) {
		// 115 slots make field 114, the treatment, the last one; unset fields stay empty, so the
		// joined line always has 114 semicolons.
		String[] fields = new String[115];
		Arrays.fill(fields, "");
		fields[0] = fallid;
		fields[1] = "71291845";
		fields[2] = "8091";
		fields[3] = "ZH";
		fields[4] = age;
		// Diagnoses take consecutive fields from 14 on, so fields 14 to 113 hold up to 100 of
		// them; a 101st would land in field 114 and be overwritten by the next line.
		System.arraycopy(diagnoses, 0, fields, 14, diagnoses.length);
		fields[114] = treatment;
		return String.join(";", fields);
	}

	@Test
	void groupsCaseLinesAndReadsTheResultBack() throws Exception {
		// The TestHome must exist before create, which opens the 4_lib/Akut/2019_spl23 folder
		// below tmp.
		new TestHome(tmp);
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, tmp.resolve("4_lib/Akut/2019_spl23").toFile(), "")) {
			String caseLine = line("G1", "67", new String[] {"C61", "Z515"}, "605012[[7601000000017:1]]");
			String result = grouper.group(caseLine);
			// The fields checked below map onto this string: group URO1.1.1 second, lactrl 0
			// fourth, mfz list sixth, mfzo string seventh, an empty zusatz and quer PAL last.
			assertEquals("G1;URO1.1.1;1;0;[];[URO1.1.1];[[URO1.1.1*1.0]7601000000017,[URO1.1.1]];;;;;0;;[PAL]", result);
			GrouperOutput parsed = GrouperOutput.parse(result);
			assertEquals("URO1.1.1", parsed.getSplg());
			assertEquals(0, parsed.getLactrl());
			assertEquals(Arrays.asList("URO1.1.1"), parsed.getMfz());
			assertEquals("[[URO1.1.1*1.0]7601000000017,[URO1.1.1]]", parsed.getMfzoString());
			assertEquals("", parsed.getZusatz());
			assertEquals(Arrays.asList("PAL"), parsed.getQuer());

			// This call groups a parsed Falldaten instead of a line, so the zusatz set on it
			// reaches the output and survives a round trip through toString and parse.
			Falldaten fall = SemicolonRecordParser.parseSemicolonRecord(caseLine);
			fall.zusatz = "Notiz";
			GrouperOutput output = grouper.group(fall);
			GrouperOutput back = GrouperOutput.parse(output.toString());
			assertEquals("Notiz", back.getZusatz());
			assertEquals(Arrays.asList("PAL"), back.getQuer());
			// Points keep a decimal point under a locale with a decimal comma.
			Locale locale = Locale.getDefault();
			Locale.setDefault(new Locale("fr", "CH"));
			String xml;
			String json;
			try {
				xml = output.toXML();
				json = output.toJSON();
			} finally {
				Locale.setDefault(locale);
			}
			assertTrue(xml.contains("<mfzopunkte gln=\"7601000000017\" lg=\"URO1.1.1\">1.0</mfzopunkte>"), xml);
			assertTrue(json.contains("[\"7601000000017\", \"URO1.1.1\", 1.0]"), json);
			assertTrue(xml.contains("<splg>URO1.1.1</splg>"), xml);
			assertTrue(xml.contains("<mfzs>URO1.1.1</mfzs>"), xml);
			assertTrue(xml.contains("<quer>PAL</quer>"), xml);
			assertTrue(xml.contains("<zusatz>Notiz</zusatz>"), xml);
			assertTrue(json.contains("\"splg\": \"URO1.1.1\""), json);
			assertTrue(json.contains("\"lactrl\": 0"), json);
			assertTrue(json.contains("\"mfzo\": [\"URO1.1.1\"]"), json);
			assertTrue(json.contains("\"quer\": [\"PAL\"]"), json);
			assertTrue(json.contains("\"zusatz\": \"Notiz\""), json);

			// An operator without a role still counts.
			assertTrue(grouper.group(line("G4", "67", new String[] {"C61"}, "605012[[7601000000017]]"))
					.startsWith("G4;URO1.1.1;1;0;[];[URO1.1.1];[[URO1.1.1*1.0]7601000000017,[URO1.1.1]];"));

			// With no diagnoses and no treatment, the case falls to BP with lactrl 99, error code
			// e1001 and empty lists.
			String empty = grouper.group(line("G2", "50", new String[0], ""));
			assertEquals("G2;BP;1;99;[];[];[[]];;;;;e1001;;[]", empty);
			GrouperOutput emptyParsed = GrouperOutput.parse(empty);
			assertEquals("e1001", emptyParsed.getErrorcode().getCode());
			assertEquals(0, emptyParsed.getMfz().size());
			assertEquals(0, emptyParsed.getMfzo().size());
			assertEquals(0, emptyParsed.getQuer().size());

			// The two expected lists agree: getMFZOs names exactly the groups whose third value
			// here is nonzero, URO1.1.1 with 10 and BEW7.3 with 15.
			assertEquals("[BP:0:0, URO1.1.1:10:10, URO1:0:0, BEW7.3:10:15, PAL:0:0]", grouper.getLG());
			assertEquals(Arrays.asList("URO1.1.1;10", "BEW7.3;15"), grouper.getMFZOs());
		}
	}

	@Test
	void definitionGivenAsAFolderOfEntryFiles() throws Exception {
		// The definition is a directory named like a definition file; create receives its parent
		// folder 2019_spl23.
		Path definition = tmp.resolve("2019_spl23/def2019.1.dat");
		Files.createDirectories(definition);
		// A line without '=' is skipped, and an entry line may be indented.
		Files.write(definition.resolve("_config.txt"), Arrays.asList("Definition", "description-de=Ordner"));
		Files.write(definition.resolve("URO.txt"), Arrays.asList("sort=1"));
		Files.write(definition.resolve("URO_URO1.txt"), Arrays.asList("sort=20"));
		Files.write(definition.resolve("URO_URO1_1.txt"), Arrays.asList("min-groups-required=1"));
		Files.write(definition.resolve("URO_URO1_1_a.txt"), Arrays.asList("min-codes-required=1", "  ICD,N40"));
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, definition.getParent().toFile(), "")) {
			assertEquals("G3;URO1;9;99;[];[];[[]];;;;;0;;[]", grouper.group(line("G3", "70", new String[] {"N40"}, "")));
		}
	}

	@Test
	void definitionFileWithEncAndCompressOptionsAsCloseWritesIt() throws Exception {
		List<String> plain = Files.readAllLines(TestHome.resource("/home/4_lib/Akut/2019_spl23/def2019.1.dat"), StandardCharsets.UTF_8);
		// The body is encrypted first and then compressed, so reading it back means decompressing
		// before decrypting.
		String body = Gzip.compress(AesCipher.encrypt(String.join("\r\n", plain.subList(1, plain.size()))));
		Path definition = Files.createDirectories(tmp.resolve("2019_spl23")).resolve("def2019.1.dat");
		// The body is written as 70-character lines, each ending in CRLF.
		Files.write(definition, ("GROUPER:DEF:TEST:ENC:COMPRESS\r\n" + String.join("\r\n", Chunks.split(body, 70)) + "\r\n").getBytes(StandardCharsets.UTF_8));
		try (Grouper grouper = Grouper.create(Bereich.Akutsomatik, definition.getParent().toFile(), "")) {
			// The same N40 case as in the folder test must still land in URO1.
			assertTrue(grouper.group(line("G5", "70", new String[] {"N40"}, "")).startsWith("G5;URO1;"));
		}
	}
}
