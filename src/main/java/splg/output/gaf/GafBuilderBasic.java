/*
 * Produces the short GAF layout with case, grouper and catalog columns. Each row gets a fresh map,
 * filled first with the case's common values and then with diagnosis or treatment values and
 * catalog values. A case with no coded entries still yields one row, marked as main diagnosis,
 * with empty catalog columns.
 */
package splg.output.gaf;

import java.util.HashMap;
import java.util.Map;

import splg.catalog.Catalog;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.definition.catalogs.CatalogType;
import splg.output.grouper.GrouperOutput;
import splg.util.Joiner;

public class GafBuilderBasic extends GafBuilder {

	/**
	 * Sets the column order of every row. Map keys absent from this list are never written.
	 */
	private static final String[] HEADER = new String[]{
		"BURNR",
		"PLZ",
		"SKZ",
		"FALLID",
		"FALLTYP",
		"SPLG",
		"LACTRL",
		"LACTRLCODE",
		"MFZ",
		"MFZO",
		"ERRORCODE",
		"AGE",
		"SSW",
		"GGW",
		"DMB",
		"HD",
		"BEGINN",
		"SEITIGKEIT",
		"AMB-EXT",
		"OPERATEURE",
		"CATALOG",
		"LENGTH",
		"CODE",
		"CODABLE",
		"CODETEXT",
		"NNB",
		"CHILD",
		"AVS",
		"LG01",
		"LG02",
		"LG03",
		"LG04",
		"LG05",
		"LG06",
		"LG07",
		"LG08",
		"LG09",
		"LG10",
		"LG11",
		"LG12"
	};

	public GafBuilderBasic(Catalog p_catalog) {
		super(p_catalog);
	}
	
	public String getHeader() {
		return Joiner.join(HEADER);
	}

	public String[] getLines(String p_skz, Falldaten p_falldaten, GrouperOutput p_grouperOutput) {

		int line_count = getLineCount(p_falldaten);
		// At least one slot, so a case with no coded entries still gets its single row.
		String[] lines = new String[Math.max(1, line_count)];
		int line_index = 0;

		if (line_count == 0) {
			Map<String, String> values = new HashMap<>();
			collectCommon(values, p_skz, p_falldaten, p_grouperOutput);
			collectEmpty(values);
			collectCatalog(values, CatalogType.ICD, null);
			lines[line_index++] = convertToLine(values, HEADER);
		} else {
			// Only the first diagnosis with a code is the main diagnosis. Diagnoses skipped for an
			// empty code do not use it up.
			boolean hd = true;
			for (FalldatenDiagnose diag : p_falldaten.diagnosen) {
				if (diag.code.isEmpty()) {
					continue;
				}
				Map<String, String> values = new HashMap<>();
				collectCommon(values, p_skz, p_falldaten, p_grouperOutput);
				collectDiagnose(values, diag, hd);
				collectCatalog(values, CatalogType.ICD, diag.code);
				lines[line_index++] = convertToLine(values, HEADER);

				if (!diag.zusatz.isEmpty()) {
					Map<String, String> values2 = new HashMap<>();
					collectCommon(values2, p_skz, p_falldaten, p_grouperOutput);
					// The extra-code row is filled from a new FalldatenDiagnose, so its SEITIGKEIT
					// comes from that object rather than from diag, and HD is "0".
					collectDiagnose(values2, new FalldatenDiagnose(), false);
					collectCatalog(values2, CatalogType.ICD, diag.zusatz);
					lines[line_index++] = convertToLine(values2, HEADER);
				}

				hd = false;
			}
			for (FalldatenBehandlung behandlung : p_falldaten.behandlungen) {
				if (behandlung.code.isEmpty()) {
					continue;
				}
				Map<String, String> values = new HashMap<>();
				collectCommon(values, p_skz, p_falldaten, p_grouperOutput);
				collectBehandlung(values, behandlung);
				collectCatalog(values, CatalogType.CHOP, behandlung.code);
				lines[line_index++] = convertToLine(values, HEADER);
			}
		}
		
		return lines;
	}

	private void collectCommon(Map p_map, String p_skz, Falldaten p_falldaten, GrouperOutput p_grouperOutput) {
		p_map.put("BURNR", p_falldaten.burnr);
		p_map.put("PLZ", p_falldaten.plz);
		p_map.put("SKZ", p_skz);
		p_map.put("FALLID", p_falldaten.fallid);
		p_map.put("FALLTYP", getFalltyp(p_falldaten));
		p_map.put("SPLG", p_grouperOutput.getSplg());
		p_map.put("LACTRL", p_grouperOutput.getLactrl());
		p_map.put("LACTRLCODE", p_grouperOutput.getLactrlCode());
		p_map.put("MFZ", p_grouperOutput.getMfz());
		p_map.put("MFZO", p_grouperOutput.getMfzoString());
		p_map.put("ERRORCODE", p_grouperOutput.getErrorcode());
		p_map.put("AGE", p_falldaten.agey);
		p_map.put("SSW", p_falldaten.ssw);
		p_map.put("GGW", p_falldaten.ggw);
		// A DMB of "0" is written as an empty field.
		p_map.put("DMB", p_falldaten.dmb.equals("0") ? "" : p_falldaten.dmb);
	}
	
	private void collectEmpty(Map p_map) {
		// The single row of a case without coded entries counts as main diagnosis.
		p_map.put("HD", "1");
	}

}
