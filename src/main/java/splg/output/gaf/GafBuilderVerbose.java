/*
 * Produces the detailed GAF layout with the same row scheme as the basic builder. It adds case
 * columns such as DRG, MDC, CW, PCCL, age in days and the admission and discharge fields. FALLZAHL
 * is "1" on the first coded diagnosis row, or on the single row of a case with no coded entries,
 * and "0" on every other row. A case with treatments but no coded diagnosis therefore has no row
 * with "1". HD is not a column here, so the HD values the base class collects are not written.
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

public class GafBuilderVerbose extends GafBuilder {

	/**
	 * MK, MFZS, AVE and ANA are put in the map by collectCommon but are not listed here, so
	 * convertToLine never writes them. Only MKCODE, MFZ, AvE and AnA appear.
	 */
	private static final String[] HEADER = new String[]{
		"BURNR",
		"PLZ",
		"SKZ",
		"FALLID",
		"MKCODE",
		"FALLZAHL",
		"SPLG",
		"DRG",
		"MDC",
		"CW",
		"PCCL",
		"LACTRL",
		"LACTRLCODE",
		"MFZ",
		"MFZO",
		"ERRORCODE",
		"EA",
		"AvE",
		"AHD",
		"AnA",
		"ED",
		"WE",
		"EI",
		"GEW",
		"FALLTYP",
		"WK",
		"AGE_Y",
		"AGE_D",
		"SSW",
		"GGW",
		"DMB",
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

	public GafBuilderVerbose(Catalog p_catalog) {
		super(p_catalog);
	}
	
	public String getHeader() {
		return Joiner.join(HEADER);
	}

	public String[] getLines(String p_skz, Falldaten p_falldaten, GrouperOutput p_grouperOutput) {
		int line_count = getLineCount(p_falldaten);
		String[] lines = new String[Math.max(1, line_count)];
		int line_index = 0;

		if (line_count == 0) {
			Map<String, String> values = new HashMap<>();
			// The lone row of a case without coded entries carries FALLZAHL "1".
			collectCommon(values, p_skz, p_falldaten, p_grouperOutput, "1");
			collectCatalog(values, CatalogType.ICD, null);
			lines[line_index++] = convertToLine(values, HEADER);
		} else {
			boolean hd = true;
			for (FalldatenDiagnose diag : p_falldaten.diagnosen) {
				if (diag.code.isEmpty()) {
					continue;
				}
				Map<String, String> values = new HashMap<>();
				// The first coded diagnosis gets FALLZAHL "1" and later ones get "0", following
				// the same flag as HD.
				collectCommon(values, p_skz, p_falldaten, p_grouperOutput, hd ? "1" : "0");
				collectDiagnose(values, diag, hd);
				collectCatalog(values, CatalogType.ICD, diag.code);
				lines[line_index++] = convertToLine(values, HEADER);

				if (!diag.zusatz.isEmpty()) {
					Map<String, String> values2 = new HashMap<>();
					collectCommon(values2, p_skz, p_falldaten, p_grouperOutput, "0");
					// Unlike the basic builder, diag itself is passed, so the extra-code row
					// repeats the side of its diagnosis.
					collectDiagnose(values2, diag, false);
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
				collectCommon(values, p_skz, p_falldaten, p_grouperOutput, "0");
				collectBehandlung(values, behandlung);
				collectCatalog(values, CatalogType.CHOP, behandlung.code);
				lines[line_index++] = convertToLine(values, HEADER);
			}
		}
		
		return lines;
	}

	private void collectCommon(Map p_map, String p_skz, Falldaten p_falldaten, GrouperOutput p_grouperOutput, String p_fallzahl) {
		p_map.put("BURNR", p_falldaten.burnr);
		p_map.put("PLZ", p_falldaten.plz);
		p_map.put("SKZ", p_skz);
		p_map.put("FALLID", p_falldaten.fallid);
		p_map.put("MK", p_falldaten.mk);
		p_map.put("MKCODE", p_falldaten.mk);
		p_map.put("FALLZAHL", p_fallzahl);
		p_map.put("SPLG", p_grouperOutput.getSplg());
		p_map.put("DRG", p_falldaten.drg);
		p_map.put("MDC", p_falldaten.mdc);
		p_map.put("CW", p_falldaten.cw);
		p_map.put("PCCL", p_falldaten.pccl);
		p_map.put("LACTRL", p_grouperOutput.getLactrl());
		p_map.put("LACTRLCODE", p_grouperOutput.getLactrlCode());
		p_map.put("MFZ", p_grouperOutput.getMfz());
		p_map.put("MFZS", p_grouperOutput.getMfz());
		p_map.put("MFZO", p_grouperOutput.getMfzoString());
		p_map.put("ERRORCODE", p_grouperOutput.getErrorcode());
		p_map.put("EA", p_falldaten.ea);
		p_map.put("AvE", p_falldaten.ave);
		p_map.put("AVE", p_falldaten.ave);
		// The AHD column is filled from the ad field.
		p_map.put("AHD", p_falldaten.ad);
		p_map.put("AnA", p_falldaten.ana);
		p_map.put("ANA", p_falldaten.ana);
		p_map.put("ED", p_falldaten.ed);
		// The WE column is filled from the weg field.
		p_map.put("WE", p_falldaten.weg);
		p_map.put("EI", p_falldaten.ei);
		p_map.put("GEW", p_falldaten.gew);
		p_map.put("FALLTYP", getFalltyp(p_falldaten));
		p_map.put("WK", p_falldaten.wohnkanton);
		p_map.put("AGE_Y", p_falldaten.agey);
		p_map.put("AGE_D", p_falldaten.aged);
		p_map.put("SSW", p_falldaten.ssw);
		p_map.put("GGW", p_falldaten.ggw);
		// A DMB of "0" is written as an empty field, the same as in the basic layout.
		p_map.put("DMB", p_falldaten.dmb.equals("0") ? "" : p_falldaten.dmb);
	}

}
