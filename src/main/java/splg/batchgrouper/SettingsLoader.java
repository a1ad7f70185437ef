/*
 * Builds a RunConfig for one base directory, starting from the translated defaults and the
 * standard 1_input, 2_output and 4_lib folders, then overriding them from the key=value lines of
 * SPLG_settings.ini in that directory. The file's encoding is chosen from its first bytes before
 * reading, and a byte order mark is stripped from the first line. If opening the file fails, the
 * defaults are returned; a read error part way through keeps the entries applied so far.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import splg.data.fallzuteilung.Bereich;

public class SettingsLoader {
	
	private static String SETTINGS_FILE_NAME = "SPLG_settings.ini";
	
	public static RunConfig load(File baseDir,Bereich bereich,String language) {
		
		RunConfig result = new RunConfig(bereich,language);
		
		result.inputDir = new File(baseDir, "1_input");
		result.outputDir = new File(baseDir, "2_output");
		result.libDir = new File(baseDir, "4_lib");
		
		File settings = new File(baseDir, SETTINGS_FILE_NAME);
		String encoding = detectEncoding(settings);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(settings), encoding))) {
			String line = br.readLine();
			boolean skip_bom = false;
			// In UTF-8 mode the mark decodes to U+FEFF at the start of the first line; it is
			// removed once so the first key still matches.
			if(line != null && line.startsWith("\ufeff")) {
				skip_bom = true;
			}
			while (line != null) {
				if (skip_bom) {
					line = line.substring(1);
					skip_bom = false;
				}
				line = line.trim();
				// Blank lines and lines starting with ; or # are treated as comments and skipped.
				if (!line.isEmpty() && !line.startsWith(";") && !line.startsWith("#")) {
					String[] ss = line.split("=", 2);
					String key = ss[0].trim();
					// Only the first '=' splits, so a value may itself contain '='. A line without '='
					// has an empty value.
					String value = ss.length > 1 ? ss[1].trim() : "";
					// Keys are matched case-sensitively, with two spellings accepted for some.
					// Flag keys turn an option on only for the value 1, so any other value leaves
					// it false. GAF=2 sets only gafExtended, not gaf.
					switch (key) {
					case "SPLG":
						if (value.equals("1")) {
							result.splg = true;
						}
						break;
					case "MFZ":
						if (value.equals("1")) {
							result.mfzs = true;
						}
						break;
					case "MFZO":
						if (value.equals("1")) {
							result.mfzo = true;
						}
						break;
					case "GAF":
						if (value.equals("1")) {
							result.gaf = true;
						} 
						else if(value.equals("2")) {
							result.gafExtended = true;
						}
						break;
					case "DEFVERSION":
					case "DefVersion":
						result.defVersion = value;
						break;
					case "DirIn":
					case "DIR-IN":
						// A relative value keeps only its last name component and is placed in the
						// settings file's directory: DirIn=data/in gives baseDir/in.
						File indir = new File(value);
						if(indir.isAbsolute()) {
							result.inputDir = indir;
						}else {
							result.inputDir = new File(settings.getParentFile(), indir.getName());
						}
						break;
					case "DirOut":
					case "DIR-OUT":
						File outdir = new File(value);
						if(outdir.isAbsolute()) {
							result.outputDir = outdir;
						}else {
							result.outputDir = new File(settings.getParentFile(), outdir.getName());
						}
						break;
					case "HEADER1":
						// An empty value replaces the translated default with an empty string
						// rather than keeping it.
						if (value.isEmpty()) {
							result.header1 = "";
						} else {
							result.header1 = value;
						}
						break;
					case "HEADER2":
						if (value.isEmpty()) {
							result.header2 = "";
						} else {
							result.header2 = value;
						}
						break;
					case "HEADER3":
						if (value.isEmpty()) {
							result.header3 = "";
						} else {
							result.header3 = value;
						}
						break;
					case "FOOTER1":
						if (value.isEmpty()) {
							result.footer1 = "";
						} else {
							result.footer1 = value;
						}
						break;
					case "FOOTER2":
						if (value.isEmpty()) {
							result.footer2 = "";
						} else {
							result.footer2 = value;
						}
						break;
					case "FOOTER3":
						if (value.isEmpty()) {
							result.footer3 = "";
						} else {
							result.footer3 = value;
						}
						break;
					case "KANTON":
						result.kanton = value;
						break;
					case "SUPPRESS-FALLID-CHECK":
						if (value.equals("1")) {
							result.suppressFallIdCheck = true;
						}
						break;
					default:
						System.out.println("Unbekannten Settings-Eintrag gefunden: " + key);
						break;
					}
				}
				line = br.readLine();
			}
		} catch (IOException ex) {
			//ignore
		}
		return result;
	}
	
	/**
	 * Returns UTF-8 only when the first three bytes are EF BB BF; otherwise, or if the file cannot
	 * be read, it returns ISO-8859-1.
	 */
	private static String detectEncoding(File f) {
		String result = "ISO-8859-1";
		try (InputStream fis = new FileInputStream(f)) {
			if (fis.read() == 0xEF && fis.read() == 0xBB && fis.read() == 0xBF) {
				result = "UTF-8";
			}
		} catch (IOException ex) {
			//ignore
		}
		return result;
	}

}
