package splg.data.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public enum DataFormat {

    /**
     * SPLG-APP text files with ";" separated fields
     */
    SPLG_APP,
    /**
     * Tab separated format from Prisma
     */
    PRISMA,
    /**
     * MB/MX format with "|" separator.
     */
    MS_BFS,
    /**
     * ZH-SDEP format (lines starting with "ZK|")
     */
    SDEP_ZH,
    /**
     * Swiss DRG format with a variable number of ";" separated fields
     */
    SWISS_DRG_LEGACY,
    /**
     *  Swiss DRG format with 14 ";" separated fields
     */
    SWISS_DRG,
    /**
     * SQL tables with values
     */
    SQL_QUERY_WIDE,
    /**
     * SQL Tables in long structure
     */
    SQL_QUERY_LONG,
    /**
     * SQL Template (with wildcards).
     */
    SQL_TEMPLATE,
    /**
     * Operateure data export
     */
    OPERATEURE,
    /**
     * Splg native text files
     */
    SPLG_TEXT,
    /**
     * Splg native xml files
     */
    SPLG_XML,
    /**
     * Splg json files
     */
    SPLG_JSON,
    /**
     * Unknown format. Data could not be identified.
     */
    UNKNOWN;

    /**
     * Only the first line is inspected; an empty file gives UNKNOWN.
     */
    public static DataFormat detect(File file) throws IOException
    {
		String firstLine = firstLine(file);
		return detect(firstLine);
    }
    
    public static DataFormat detect(String firstLine) {
		if (firstLine == null) {
			return UNKNOWN;
		}
		// Prefixes below are compared in upper case, hence "<?XML". Checks run in order and the
		// first match wins.
		firstLine = firstLine.trim().toUpperCase();
		if (firstLine.startsWith("SQL")) {
			return SQL_QUERY_WIDE;
		}
		if (firstLine.startsWith("-- SQL-SPLG-GROUPER")) {
			return SQL_QUERY_LONG;
		}
		if (firstLine.startsWith("-- TEMPLATE")) {
			return SQL_TEMPLATE;
		}
		if (firstLine.startsWith("OPERATEURE")) {
			return OPERATEURE;
		}
		// The line is already upper case, so "burnr=" matches in any case.
		if (firstLine.startsWith("SPLG-INPUT") || firstLine.toLowerCase().startsWith("burnr=")) {
			return SPLG_TEXT;
		}
		if ((firstLine.startsWith("<?XML")) || (firstLine.contains("<SPLG-XML")) || firstLine.startsWith("<FALL")) {
			return SPLG_XML;
		}
		if (firstLine.contains("SPLG-JSON") || firstLine.startsWith("{")) {
			return SPLG_JSON;
		}
		if (firstLine.startsWith("ZK|")) {
			return SDEP_ZH;
		}
		// Tabs are tested before pipes and semicolons, so a line with more than five tab fields is
		// PRISMA whatever else it holds.
		int nCols = firstLine.split("\t").length;
		if (nCols > 5) {
			// tab separated field: A PRISMA specimen
			return PRISMA;
		}
		// A limit of -1 keeps trailing empty fields, so "MX|a||||" counts 6.
		nCols = firstLine.split("\\|", -1).length;
		if (nCols > 5 && (firstLine.startsWith("MX") || firstLine.startsWith("MB"))) {
			return MS_BFS;
		}
        nCols = firstLine.split(";", -1).length;
        // Exactly 14 fields starting with a word, three numeric fields (the third may hold a ggw|ssw
        // pair) and sex M or W. The same pattern with another count above five is legacy.
        if (nCols == 14 && firstLine.matches("^\\w*;\\d*;\\d*;[\\d|]*;[MW];.*$")) {
            return SWISS_DRG;
        }
		if (nCols > 5 && firstLine.matches("^\\w*;\\d*;\\d*;\\d*;[MW];.*$")) {
			// SwissDRG
			return SWISS_DRG_LEGACY;
		}
		if (nCols > 5) {
			// ; field separated field: A SPLG-APP specimen
			return SPLG_APP;
		}
		return UNKNOWN;
    }
    
    
    private static String firstLine(File file) throws IOException
    {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return reader.readLine();
		}
    }


}
