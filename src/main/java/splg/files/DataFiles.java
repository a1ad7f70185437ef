/*
 * Sorts the files of one definition directory into roles by file name and exposes them through
 * getters. When the directory is null or not a directory, every file getter returns null and the
 * hospital-list collection stays empty.
 */
package splg.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import splg.error.SplgException;

public class DataFiles {
	private File directory;
	private File defFile;
	private File catalogFile;
	private File medregFile;
	private File rulesFile;
	private File overrideFile;
	private File overrideYearFile;
	private File correctionsFile;
	private List /*<File>*/ spitallisteFiles = new ArrayList();
	private File whitelistFile;

	public DataFiles(File definitionDirectory) {
		directory = definitionDirectory;
		// The constructor returns early here, leaving every field except the empty list unset.
		if (directory == null || !directory.isDirectory())
			return;

		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			// Names are lowercased and matched by prefix, so "Def_x.txt" counts as a def file. A
			// second def or catalog file throws SplgException.
			if (file.getName().toLowerCase().startsWith("def")) {
				if (defFile != null)
					throw new SplgException("More than one def file found: " + defFile + " and " + file);
				defFile = file;
			} else if (file.getName().toLowerCase().startsWith("cat")) {
				if (catalogFile != null)
					throw new SplgException("More than one catalog file found: " + catalogFile + " and " + file);
				catalogFile = file;
			} else if (file.getName().toLowerCase().startsWith("spitalliste")) {
				// Every matching file is kept. For whitelist, a later match replaces an earlier
				// one, so the listing order decides which is used.
				spitallisteFiles.add(file);
			} else if (file.getName().toLowerCase().startsWith("whitelist")) {
				whitelistFile = file;
			} else if (file.getName().equalsIgnoreCase("MFZO_Medreg.dat")) {
				medregFile = file;
			} else if (file.getName().equalsIgnoreCase("MFZO_Rules.dat")) {
				rulesFile = file;
			} else if (file.getName().equalsIgnoreCase("MFZO_Corrections.dat")) {
				correctionsFile = file;
			} else if (file.getName().equalsIgnoreCase("MFZO_Override.dat")) {
				overrideFile = file;
			} else if (file.getName().equalsIgnoreCase("MFZO_Override_" + getYear() + ".dat")) {
				overrideYearFile = file;
			}
		}
	}

	public File getDirectory() {
		return directory;
	}

	public File getDefFile() {
		return defFile;
	}

	public File getCatalogFile() {
		return catalogFile;
	}

	public /*<File>*/ List getSpitallisteFiles() {
		return spitallisteFiles;
	}

	public File getMedregFile() {
		return medregFile;
	}

	public File getRulesFile() {
		return rulesFile;
	}

	public File getCorrectionsFile() {
		return correctionsFile;
	}

	public File getOverrideFile() {
		return overrideFile;
	}

	public File getOverrideYearFile() {
		return overrideYearFile;
	}

	public File getWhitelistFile() {
		return whitelistFile;
	}

	/**
	 * Parses the first four characters of the directory name. A shorter name or non-digits throw
	 * an unchecked exception.
	 */
	public int getYear() {
		return Integer.parseInt(directory.getName().substring(0, 4));
	}
}
