/*
 * Shared base for builders that turn one case and its grouper result into semicolon-separated
 * rows. There is one row per coded diagnosis, per extra code of a diagnosis, and per coded
 * treatment. Subclasses fill a map of column name to value through the collect methods, then
 * convertToLine reads the map in header order. Keys missing from the header are dropped, and
 * header columns with no key become empty fields. getLineCount gives subclasses the array size and
 * counts the same entries their getLines loops skip or emit.
 */
package splg.output.gaf;

import java.util.Map;

import splg.catalog.Catalog;
import splg.catalog.CatalogEntry;
import splg.data.falldaten.CaseKeyBuilder;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.definition.catalogs.CatalogType;
import splg.output.grouper.GrouperOutput;

public abstract class GafBuilder {

	protected Catalog catalog;
	
	protected GafBuilder(Catalog p_catalog) {
		catalog = p_catalog;
	}
	
	public abstract String[] getLines(String p_skz, Falldaten p_falldaten, GrouperOutput p_grouperOutput);
	public abstract String getHeader();
	
	public static GafBuilder getBasicBuilder(Catalog p_catalog) {
		return new GafBuilderBasic(p_catalog);
	}
	
	public static GafBuilder getVerboseBuilder(Catalog p_catalog) {
		return new GafBuilderVerbose(p_catalog);
	}
	
	/**
	 * Joins each present operator as "[op:role]". For example, op1 "X" with role "1" and op2 "Y"
	 * with role "2" give "[X:1],[Y:2]", and only op2 set gives "[Y:2]". The comma appears only
	 * when both are present.
	 */
	protected String getOperateure(FalldatenBehandlung p_behandlung) {
		StringBuilder l_operateure = new StringBuilder();
		if (!p_behandlung.op1.isEmpty()) {
			l_operateure.append("[");
			l_operateure.append(p_behandlung.op1);
			l_operateure.append(":");
			l_operateure.append(p_behandlung.rolle1);
			l_operateure.append("]");
		}
		if (!p_behandlung.op2.isEmpty()) {
			if (l_operateure.length() > 0) {
				l_operateure.append(",");
			}
			l_operateure.append("[");
			l_operateure.append(p_behandlung.op2);
			l_operateure.append(":");
			l_operateure.append(p_behandlung.rolle2);
			l_operateure.append("]");
		}

		return l_operateure.toString();
	}

	protected String getFalltyp(Falldaten p_falldaten) {
		return CaseKeyBuilder.buildKey(p_falldaten);
	}
	
	protected String convertToLine(Map p_values, String[] p_header) {
		StringBuilder l_buffer = new StringBuilder();
		for (String key : p_header) {
			// Values are appended through their string form, so non-string values such as the
			// Integer LENGTH are written as digits.
			l_buffer.append(p_values.getOrDefault(key, "")).append(";");
		}
		// Drops the trailing separator. The header must not be empty, since setLength(-1) would
		// throw.
		l_buffer.setLength(l_buffer.length() - 1);
		return l_buffer.toString();
	}

	protected void collectDiagnose(Map p_map, FalldatenDiagnose p_diagnose, boolean p_hauptdiagnose) {
		// HD is "1" only for the main diagnosis.
		p_map.put("HD", (p_hauptdiagnose ? "1" : "0"));
		p_map.put("SEITIGKEIT", p_diagnose.seitigkeit);
	}

	protected void collectBehandlung(Map p_map, FalldatenBehandlung p_behandlung) {
		// A treatment row is never a main diagnosis.
		p_map.put("HD", "0");
		p_map.put("BEGINN", p_behandlung.beginn);
		p_map.put("SEITIGKEIT", p_behandlung.seitigkeit);
		p_map.put("AMB-EXT", p_behandlung.ambExt);
		p_map.put("OPERATEURE", getOperateure(p_behandlung));
	}
	
	protected void collectCatalog(Map p_map, CatalogType catalog_type, String p_code) {
		// A null code leaves every catalog column empty. This is used for the single row of a case
		// with no coded entries.
		if (p_code == null) {
			return;
		}
		
		CatalogEntry l_entry = catalog.getEntry(catalog_type, p_code);
		
		// CATALOG is "0" for ICD and "1" for any other catalog.
		p_map.put("CATALOG", (catalog_type == CatalogType.ICD) ? "0" : "1");
		
		// For a code not in the catalog, only CATALOG, LENGTH and a formatted CODE are filled.
		if (l_entry == null) {
			p_map.put("LENGTH", p_code.length());
			p_map.put("CODE", formattedCode(p_code, catalog_type));
			return;
		}
		
		p_map.put("LENGTH", l_entry.getLength());
		p_map.put("CODE", l_entry.getFullCode());
		p_map.put("CODABLE", l_entry.getCodable());
		p_map.put("CODETEXT", l_entry.getText());
		p_map.put("NNB", l_entry.getNnb());
		p_map.put("CHILD", l_entry.getChild());
		p_map.put("AVS", l_entry.getAvs());
		
		// Groups are numbered LG01, LG02 and onward in order. Both subclass headers stop at LG12,
		// so any further groups are not written.
		int lgCounter = 1;
		for (String splg : l_entry.getSplg()) {
			String lg_number = Integer.toString(lgCounter++);
			if (lg_number.length() < 2) {
				lg_number = "0" + lg_number;
			}
			p_map.put("LG" + lg_number, splg);
		}
	}
	
	private String formattedCode(String p_code, CatalogType p_catalog) {
		if (p_catalog == CatalogType.ICD) {
			return p_code;
		} else {
			// Non-ICD codes get a "Z" prefix and a dot after every two characters. For example,
			// "123456" becomes "Z12.34.56" and "12345" becomes "Z12.34.5".
			String l_result = "Z";
			for (int i=0; i<p_code.length(); i++) {
				if (i > 0 && i%2 == 0) {
					l_result += ".";
				}
				l_result += p_code.charAt(i);
			}
			if (l_result.endsWith(".")) {
				l_result = l_result.substring(0, l_result.length() - 1);
			}
			return l_result;
		}
	}
	
	/**
	 * Counts one row for each diagnosis with a code, plus one for its non-empty zusatz, and one
	 * for each treatment with a code. For example, two diagnoses, one with a zusatz, and one
	 * treatment give 4.
	 */
	protected int getLineCount(Falldaten p_falldaten) {
		int count = 0;
		for (FalldatenDiagnose diag : p_falldaten.diagnosen) {
			if (diag.code.isEmpty()) {
				continue;
			}
			if (!diag.zusatz.isEmpty()) {
				count++;
			}
			count++;
		}
		for (FalldatenBehandlung behandlung : p_falldaten.behandlungen) {
			if (behandlung.code.isEmpty()) {
				continue;
			}
			count++;
		}
		
		return count;
	}
	
}
