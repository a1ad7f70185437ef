package splg.batchgrouper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import splg.logoutput.ListOutput;

/**
 * A copy of the test home (src/test/resources/home) in a folder of the test's own, with the batch
 * run on it as the command line runs it.
 */
public class TestHome {

	public final Path dir;

	public TestHome(Path dir) throws IOException {
		this(dir, resource("/home"));
	}

	/**
	 * A copy of another home, such as sample/, without its output folder.
	 */
	public TestHome(Path dir, Path source) throws IOException {
		this.dir = dir;
		copy(source, dir);
		Files.createDirectories(dir.resolve("1_input"));
	}

	public static Path resource(String name) throws IOException {
		try {
			return Paths.get(TestHome.class.getResource(name).toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public static void copy(Path source, Path target) throws IOException {
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = target.resolve(source.relativize(p).toString());
				if (p.toString().contains("2_output")) {
					continue;
				}
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Writes a file below the home in ISO-8859-1, as the case files are read.
	 */
	public Path write(String relative, String content) throws IOException {
		Path file = dir.resolve(relative);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	public Path lib(String area) {
		return dir.resolve("4_lib/" + area + "/2019_spl23");
	}

	/**
	 * Runs the batch with SPLG_HOME set to this home and returns its log.
	 */
	public String run(String... args) throws Exception {
		System.setProperty("SPLG_HOME", dir.toString());
		SPLGBatchGrouper grouper = new SPLGBatchGrouper(args);
		ListOutput output = new ListOutput();
		grouper.setOutput(output);
		grouper.run();
		return output.getOutputAsString();
	}

	public String read(String relative) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(relative)), StandardCharsets.ISO_8859_1);
	}

	public boolean exists(String relative) {
		return Files.exists(dir.resolve(relative));
	}

	/**
	 * The rows of 1_SPLG.txt in the output folder, keyed by FALLID.
	 */
	public Map<String, String[]> splg(String outputDir) throws IOException {
		Map<String, String[]> rows = new HashMap<>();
		List<String> lines = Files.readAllLines(dir.resolve(outputDir + "/1_SPLG.txt"), StandardCharsets.ISO_8859_1);
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(";", -1);
			rows.put(fields[3], fields);
		}
		return rows;
	}

	public Map<String, String[]> splg() throws IOException {
		return splg("2_output");
	}

	/**
	 * One case in the SPLG text format: a field line, an ICD line and a CHOP line.
	 */
	public static String textCase(String fields, String icd, String chop) {
		return "SPLG-INPUT\r\n" + fields + "\r\nICD " + icd + "\r\nCHOP " + chop + "\r\n";
	}
}
