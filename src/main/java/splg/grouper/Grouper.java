/*
 * Assigns service groups and a mandate outcome to one hospital case at a time, using a definition
 * catalog, hospital service lists and grouper rules loaded once from a data directory.
 * Construction builds a lookup from catalog type and code to catalog entries, and every later step
 * reads it. Each case runs through four passes in fixed order. The first sets the title and member
 * list, the second collects groups flagged mfzHospital, and the third hands groups flagged
 * mfzOperator to CaseGrouper. The last compares the case's codes against the service list to set
 * the outcome code and the highlighted codes. The first three passes share candidate collection
 * and filtering and differ only in which catalog entries they skip.
 */
package splg.grouper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.parse.SemicolonRecordParser;
import splg.data.fallzuteilung.Bereich;
import splg.definition.catalog.CatalogGroup;
import splg.definition.catalog.CatalogRule;
import splg.definition.catalog.CatalogSubgroup;
import splg.definition.catalog.DefinitionCatalog;
import splg.definition.catalog.DefinitionEntry;
import splg.definition.catalogs.CatalogType;
import splg.definition.grouperfile.CatalogLoader;
import splg.definition.leistungsauftraege.Leistungsauftraege;
import splg.definition.properties.CodePrefixParser;
import splg.files.DataFiles;
import splg.logoutput.report.ReportWriter;
import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;

/**
 * Holds the loaded definitions for one Bereich and reuses them for every case; the index is shared
 * and read-only, while each group call works on its own OutputBuilder.
 */
public class Grouper implements AutoCloseable {

	/**
	 * Same as the five-argument open with no ReportWriter, so runMatch hands null to CaseGrouper
	 * until setOutput is called.
	 */
	public static Grouper open(Bereich area, File dataDir, String override, GroupingListener view) throws IOException {
		return open(area, dataDir, override, null, view);
	}

	/**
	 * Resolves every definition file through DataFiles and loads the catalog, the hospital lists
	 * narrowed by the whitelist file, and the grouper rules, in argument order; an IOException
	 * from any of them propagates and no Grouper is made.
	 */
	public static Grouper open(Bereich area, File dataDir, String override, ReportWriter output, GroupingListener view) throws IOException {
		DataFiles files = new DataFiles(dataDir);
		return new Grouper(//
				area, //
				CatalogLoader.loadCatalog(files.getDefFile()), //
				new Leistungsauftraege(files.getSpitallisteFiles()).loadCodes(files.getWhitelistFile()), //
				override, GrouperRules.create(files), output, view);
	}

	/**
	 * Factory with no report writer and a listener adapter, for callers that need no grouping
	 * events.
	 */
	public static Grouper create(Bereich area, File dataDir, String override) throws IOException {
		return open(area, dataDir, override, null, new GroupingListenerAdapter());
	}

	/******************************************************************************************/

	private Bereich area;
	/**
	 * Catalog of groups, subgroups, rules and code entries; buildIndex reads it once and group
	 * only looks things up in it.
	 */
	private DefinitionCatalog definition;
	/**
	 * Hospital service lists, consulted for the list status and for which groups a case may use.
	 */
	private Leistungsauftraege services;
	/**
	 * Canton code that, when non-empty, replaces each case's wohnkanton in every service-list
	 * lookup; it must be non-null because resolveLg calls isEmpty on it.
	 */
	private String overrideLg;
	/**
	 * Grouper rules handed to each CaseGrouper and listed by getConfigLines.
	 */
	private GrouperRules context;
	/**
	 * Report writer handed to each CaseGrouper; this Grouper closes it in setOutput and close.
	 */
	private ReportWriter output;
	/**
	 * Receives events at set points of group: the raw case, the candidates of each pass, the
	 * filled LeistungGroups and the final output.
	 */
	private GroupingListener observer;

	// Index for lookups on definition file
	private Map index = new TreeMap();

	/******************************************************************************************/

	private Grouper(Bereich area, DefinitionCatalog definition, Leistungsauftraege services, String override, GrouperRules rules, ReportWriter output, GroupingListener observer) {
		this.area = area;
		this.definition = definition;
		this.services = services;
		this.overrideLg = override;
		this.context = rules;
		this.output = output;
		this.observer = observer;
		// The index must exist before any case is grouped, because collectCandidates, isAdmitted
		// and collectRule read it.
		this.buildIndex();
	}

	/**
	 * Closes the current writer before swapping it, so the old writer is finished once this
	 * returns; passing null leaves no writer for later CaseGrouper runs.
	 */
	public void setOutput(ReportWriter newOutput) throws Exception {
		if (output != null) {
			output.close();
		}
		this.output = newOutput;
	}

	public Leistungsauftraege getLeistungsauftraege() {
		return services;
	}

	public GrouperRules getContext() {
		return context;
	}

	public DefinitionCatalog getDefinition() {
		return definition;
	}

	/**
	 * Keys are catalogType, an underscore and the code, with AD entries keyed by adCode instead;
	 * this is the same key that isAdmitted builds from CatalogType.AD and S105.
	 */
	private void buildIndex() {
		for (Iterator lgi = definition.allGroups().iterator(); lgi.hasNext();) {
			CatalogGroup lg = (CatalogGroup) lgi.next();
			for (CatalogSubgroup sb : (Collection<CatalogSubgroup>) lg.subgroups.values()) {
				for (Iterator si = sb.rules.values().iterator(); si.hasNext();) {
					CatalogRule s = (CatalogRule) si.next();
					for (Iterator ni = s.entries.values().iterator(); ni.hasNext();) {
						DefinitionEntry n = (DefinitionEntry) ni.next();
						String key = n.catalogType + "_"//
								+ (n.catalogType == CatalogType.AD ? n.adCode : n.code);
						// One code can sit in several rules and groups, so each key maps to a
						// list, and entries are appended in catalog iteration order.
						if (!index.containsKey(key)) {
							index.put(key, new ArrayList());
						}
						((List) index.get(key)).add(n);
					}
				}
			}
		}
	}

	/******************************************************************************************/

	public String group(String line) {
		// Null input gives null; any other line is parsed as a semicolon-separated record and the
		// grouped output is rendered back to text.
		if (line == null) {
			return null;
		}
		return group(SemicolonRecordParser.parseSemicolonRecord(line)).toString();
	}

	public GrouperOutput group(Falldaten f) {
		// The list status comes from hospital number, postcode and the resolved canton, and its
		// code seeds the output before any grouping.
		ListStatus status = services.getListStatus(f.burnr, f.plz, resolveLg(f.wohnkanton));
		OutputBuilder output = new OutputBuilder(f.fallid, status.getCode());
		output.note = f.zusatz;
		observer.onFalldaten(f);
		// Only the first diagnosis and the first treatment are checked. A case whose first entries
		// both have empty codes, or which has none, stops here with e1001, an unknown outcome and
		// title BP, and no pass runs.
		if (//
		(f.diagnosen.isEmpty() || ((FalldatenDiagnose) f.diagnosen.get(0)).code.isEmpty()) && //
				(f.behandlungen.isEmpty() || ((FalldatenBehandlung) f.behandlungen.get(0)).code.isEmpty())) {
			output.errors.add(ErrorCode.get("e1001"));
			output.stats.code = LaOutcome.LA_UNBEKANNT.getCode();
			output.title = "BP";
			observer.onFalldatenWithContext(f, output);
			return output.build();
		}
		// Ages are parsed once for the passes; a missing year age defaults to 50 and missing days
		// to 0.
		int ageY = ageYears(f, output);
		int ageD = ageDays(f, output);
		// The order is required: assignBaseLgs sets title and members, which assignCatalogRules
		// reads, and the two passes between them add to the same builder.
		assignBaseLgs(f, ageY, ageD, output);
		assignDerivedLgs(f, ageY, ageD, output);
		assignOptionalLgs(f, ageY, ageD, output);
		assignCatalogRules(f, ageY, ageD, output);
		// Here the title holds a group key; when the catalog knows it, the stored group code
		// replaces it, and otherwise the title stays as set.
		CatalogGroup splGroup = definition.findGroup(output.title);
		if (splGroup != null) {
			output.title = splGroup.code;
		}
		observer.onFalldatenWithContext(f, output);
		return output.build();
	}

	/******************************************************************************************/

	private void assignBaseLgs(Falldaten f, int ageY, int ageD, OutputBuilder output) {
		// Collect candidate groups
		Map r = collectCandidates(f, output, (n) -> n.lowCost);
		// The filter skips every entry flagged lowCost, so base candidates come only from the
		// other entries; w32 marks a case with no candidate subgroup left.
		if (r.isEmpty()) {
			output.errors.add(ErrorCode.get("w32"));
		}
		// Prune according to group rules
		Map r2 = filterLgs(r, ageY, ageD);
		// The listener gets the candidates both before and after filtering.
		observer.onGroupsUpdated(r.values(), r2.values());
		// Add the remaining groups in sort order
		for (Iterator i = sortedLgValues(r2).iterator(); i.hasNext();) {
			String key = (String) i.next();
			CatalogGroup lg = definition.findGroup(key);
			// Keys without a catalog group are dropped and reach neither members nor queries.
			if (lg == null) {
				continue; // Derived LG ?
			}
			// Transverse groups are reported only as queries and never become the title.
			if (lg.transverse) {
				output.queries.add(key);
			} else {
				output.members.add(key);
			}
		}
		// The title is the member with the lowest sortOrder, or BP when no non-transverse group
		// survived; e.g. members sorted A then B give title A.
		if (output.members.isEmpty()) {
			output.title = "BP";
		} else {
			output.title = (String) output.members.get(0);
		}
	}

	/**
	 * Uses the same collection and filtering as the base pass but skips entries not flagged
	 * mfzHospital, so only those entries form candidates.
	 */
	private void assignDerivedLgs(Falldaten f, int ageY, int ageD, OutputBuilder output) {
		Map r = collectCandidates(f, output, (n) -> !n.mfzHospital);
		Map r2 = filterLgs(r, ageY, ageD);
		observer.onCodesAdded(r.values(), r2.values());
		for (Iterator i2 = sortedLgValues(r2).iterator(); i2.hasNext();) {
			String key = (String) i2.next();
			CatalogGroup lg = definition.findGroup(key);
			if (lg == null) {
				continue; // Derived LG ?
			}
			// Transverse groups are left out as in the base pass; a remaining group joins mfzNames
			// only when its group-level mfzHospital is positive.
			if (lg.transverse) {
				continue;
			}
			if (lg.mfzHospital > 0) {
				output.mfzNames.add(key);
			}
		}
	}

	private void assignOptionalLgs(Falldaten f, int ageY, int ageD, OutputBuilder output) {
		// Runs only when the catalog version string sorts at or after 2017.9 under
		// String.compareTo, which compares character by character.
		if (definition.version.compareTo("2017.9") < 0) {
			return;
		}
		// Candidates are built only from entries flagged mfzOperator.
		Map r = collectCandidates(f, output, (n) -> !n.mfzOperator);
		Map r2 = filterLgs(r, ageY, ageD);
		observer.onCodesRemoved(r.values(), r2.values());
		// Each surviving group code is handled on its own: a weight and up to two operators are
		// derived from its subgroups and then handed to runMatch.
		for (Iterator i2 = sortedLgValues(r2).iterator(); i2.hasNext();) {
			String o = (String) i2.next();
			CatalogGroup chirgruppe = definition.findGroup(o);
			if (chirgruppe.mfzOperator > 0) {
				output.operators.mfzo.add(o);
			}
			// Saubere Operation vorhanden LG Group Ebene
			double operatorgewicht = 1;
			Operator op1 = null;
			Operator op2 = null;
			// Suche ICD Mit L Zusatz.
			for (Iterator i3 = filterLgs(r, ageY, ageD).values().iterator(); i3.hasNext();) {
				EntryIndex icdOP = (EntryIndex) i3.next();
				if (!icdOP.definition.group.code.equals(o)) {
					continue;
				}
				// A subgroup passes the L/R check only if each of its rules merges to "0"; a rule
				// that merges to anything else, or has no entries (the merge starts from ""),
				// fails it.
				boolean icdLR = true;
				for (Iterator i4 = icdOP.byRule.values().iterator(); i4.hasNext();) {
					KindIndex icdRule = (KindIndex) i4.next();
					String s = "";
					for (Iterator i5 = icdRule.byCode.values().iterator(); i5.hasNext();) {
						ListEntry icdLE = (ListEntry) i5.next();
						s = mergeFlag(icdLE.side, s);
					}
					if (!s.equals("0")) {
						icdLR = false;
						break;
					}
				}
				if (icdLR) {
					operatorgewicht = 2;
				}
				// Related codes are read in rule, code and insertion order; the first two pairs
				// with a non-empty first part become op1 and op2, and later pairs are ignored.
				for (Iterator i4 = icdOP.byRule.values().iterator(); i4.hasNext();) {
					KindIndex icdRule = (KindIndex) i4.next();
					for (Iterator i5 = icdRule.byCode.values().iterator(); i5.hasNext();) {
						ListEntry icdLE = (ListEntry) i5.next();
						for (StringPair pair : (List<StringPair>) icdLE.relatedCodes) {
							if (pair.first != null && !pair.first.isEmpty()) {
								if (op1 == null) {
									op1 = new Operator(pair.first, pair.second);
								} else if (op2 == null) {
									op2 = new Operator(pair.first, pair.second);
								}
							}
						}
					}
				}
			}
			// Both operators get the same weight, e.g. 2 when the L/R check passed.
			if (op1 != null) {
				op1.setWeight(operatorgewicht);
			}
			if (op2 != null) {
				op2.setWeight(operatorgewicht);
			}
			// Filtered again so the helper receives the pruned subgroup values rather than the raw
			// candidates.
			runMatch(o, op1, op2, f, output, filterLgs(r, ageY, ageD).values());
		}
	}

	private void runMatch(String group, Operator op1, Operator op2, Falldaten f, OutputBuilder output, Collection r) {
		// A fresh CaseGrouper per group shares this case's OutputBuilder, together with the rules,
		// the report writer and the catalog version as parsed by CodePrefixParser.parseCode.
		CaseGrouper helper = new CaseGrouper(output, context, this.output, r, CodePrefixParser.parseCode(definition.version));
		helper.groupCase(group, op1, op2, f);
	}

	/******************************************************************************************/

	private void assignCatalogRules(Falldaten f, int ageY, int ageD, OutputBuilder output) {
		// The list status is looked up again; with no list for the case, the outcome is unknown
		// and no codes are checked.
		if (services.getListStatus(f.burnr, f.plz, resolveLg(f.wohnkanton)) == ListStatus.NO_LIST_EXISTS) {
			output.stats.code = LaOutcome.LA_UNBEKANNT.getCode();
			return;
		}
		// An NLG title skips the mandate check and leaves the outcome code as set earlier.
		if (output.title.equals("NLG")) {
			return;
		}
		// LeistungGroups starts from the base members; collectRule then records each case code
		// under the group of every catalog entry that holds it.
		LeistungGroups list = new LeistungGroups(output.members);
		// ICD
		for (Iterator i = f.diagnosen.iterator(); i.hasNext();) {
			FalldatenDiagnose d = (FalldatenDiagnose) i.next();
			collectRule(f, CatalogType.ICD, d.code, "", ageY, list, output);
		}
		// CHOP
		for (Iterator i = f.behandlungen.iterator(); i.hasNext();) {
			FalldatenBehandlung b = (FalldatenBehandlung) i.next();
			collectRule(f, CatalogType.CHOP, b.code, b.ambExt, ageY, list, output);
		}
		// Administrative
		if (isAdmitted("S105", ageYears(f, output))) {
			collectRule(f, CatalogType.AD, "S105", "", ageY, list, output);
		}
		if (isAdmitted("S107", gestationWeeks(f, output))) {
			collectRule(f, CatalogType.AD, "S107", "", ageY, list, output);
		}
		if (isAdmitted("S108", birthWeight(f, output))) {
			collectRule(f, CatalogType.AD, "S108", "", ageY, list, output);
		}
		if (isAdmitted("S109", bodyMeasure(f, output))) {
			collectRule(f, CatalogType.AD, "S109", "", ageY, list, output);
		}
		if (isAdmitted("S110", freedomLevel(f, output))) {
			collectRule(f, CatalogType.AD, "S110", "", ageY, list, output);
		}
		{
			// The three flags are read once for the title group; the branches below are tried in
			// order, and the first match sets stats.code.
			boolean allLA = list.allLaOk(output.title);
			boolean allLAfalsch = list.allLaAltOk(output.title);
			boolean nichtAlleReagiert = list.hasOtherLacksLa(output.title);
			// When the title group has LA throughout, the other groups decide. If none lacks LA,
			// the result is OK or a child breach. Otherwise the light, LA-alt, BPM and BPE checks
			// follow in that order, with LA_VERSTOSS_ALT as the fallback.
			if (allLA) {
				if (!nichtAlleReagiert) {
					if (list.hasVerstossKind()) {
						// Kinderverstoss
						output.stats.code = LaOutcome.LA_VERSTOSS_KIN.getCode();
					} else {
						// Alle LA - perfekt
						output.stats.code = LaOutcome.LA_OK.getCode();
					}
				} else if (list.othersAllLaNoLight(output.title)) {
					// Leichte LA gelten nicht
					output.stats.code = LaOutcome.LA_OK_LIGHT.getCode();
				} else if (list.othersAllLaNoLaAlt(output.title)) {
					// LA falsch gelten nicht
					output.stats.code = LaOutcome.LA_OK_AMB.getCode();
				} else if (list.hasBpmTarget()) {
					output.stats.code = LaOutcome.LA_VERSTOSS_BPM.getCode();
				} else if (list.hasBpeTarget()) {
					output.stats.code = LaOutcome.LA_VERSTOSS_BPE.getCode();
				} else {
					output.stats.code = LaOutcome.LA_VERSTOSS_ALT.getCode();
				}
			} else if (allLAfalsch) {
				if (nichtAlleReagiert) {
					output.stats.code = LaOutcome.LA_VERSTOSS_ALT.getCode();
				} else if (list.hasVerstossKind()) {
					// Kinderverstoss
					output.stats.code = LaOutcome.LA_VERSTOSS_KIN.getCode();
				} else {
					// Alle LA Falsch - perfekt
					output.stats.code = LaOutcome.LA_OK_ALT.getCode();
				}
			} else if (list.groupFor(output.title).anyAmbiguous()) {
				// Unscharf codiert
				if (nichtAlleReagiert && !list.othersAllLaNoLaAlt(output.title)) {
					// Verstoss
					output.stats.code = LaOutcome.LA_VERSTOSS.getCode();
				} else if (list.hasVerstossKind()) {
					// Kinderverstoss
					output.stats.code = LaOutcome.LA_VERSTOSS_KIN.getCode();
				} else {
					// LA unscharf gelten
					output.stats.code = LaOutcome.LA_OK_AMB.getCode();
				}
			} else if (list.groupFor(output.title).isBP) {
				// For a BP group BPM is checked before BPE; a BP group with neither gives an
				// unknown outcome.
				if (list.groupFor(output.title).isBPM) {
					output.stats.code = LaOutcome.LA_VERSTOSS_BPM.getCode();
				} else if (list.groupFor(output.title).isBPE) {
					output.stats.code = LaOutcome.LA_VERSTOSS_BPE.getCode();
				} else {
					output.stats.code = LaOutcome.LA_UNBEKANNT.getCode();
				}
			} else {
				// Alles andere gilt als Verstoss
				output.stats.code = LaOutcome.LA_VERSTOSS.getCode();
			}
		}
		// Determine and highlight all identified codes depending on outcome
		if (output.stats.code != LaOutcome.LA_OK.getCode()) {
			// Every outcome except LA_OK collects its matching codes into stats.codes.
			applyOutcome(list, f, output);
		}
		// The listener gets the filled list only on this path; both early returns above skip it.
		observer.onGroup(list);
	}

	private void collectRule(Falldaten f, CatalogType type, String code, String ambExt, int ageY, LeistungGroups list, OutputBuilder output) {
		// Unlike addEntries, no entry filter applies here: every catalog entry for the code is
		// recorded except those of group NLG.
		if (!index.containsKey(type + "_" + code)) {
			return;
		}
		// Collect the LGs allowed by the service list for this code
		Set lgs = new TreeSet();
		// The first loop finds which groups the service list allows for this case, so the second
		// can judge each entry against all of them.
		for (Iterator i = ((List) index.get(type + "_" + code)).iterator(); i.hasNext();) {
			DefinitionEntry n = (DefinitionEntry) i.next();
			if (services.allowsCode(f.burnr, f.plz, resolveLg(f.wohnkanton), n.rule.subgroup.group.code)) {
				lgs.add(n.rule.subgroup.group.code);
			}
		}
		for (Iterator i = ((List) index.get(type + "_" + code)).iterator(); i.hasNext();) {
			DefinitionEntry n = (DefinitionEntry) i.next();
			// w10 is raised per noNb entry, before the NLG skip.
			if (n.noNb) {
				output.errors.add(ErrorCode.get("w10"));
			}
			if (n.rule.subgroup.group.code.equals("NLG")) {
				continue; // NLG hat Spezialverhalten
			}
			ControllingLg lg = list.groupFor(n.rule.subgroup.group.code);
			// Entries share a list under their code inside the group, so a code found in several
			// rules of one group appears there several times.
			if (!lg.codes.containsKey(code)) {
				lg.codes.put(code, new ArrayList());
			}
			CodeEntry le = new CodeEntry(//
					n, //
					ambExt != null && ambExt.equals("3"), //
					n.rule.subgroup.group.code.startsWith("RHE"));
			((List) lg.codes.get(code)).add(le);
			// ambExt 3 marks the entry ambiguous, both through the constructor argument and
			// through this flag.
			if (ambExt != null && ambExt.equals("3")) {
				le.ambiguousExternal = true;
			}
			// Codes, deren LG nicht erlaubt ist, haben keinen LA
			if (!lgs.contains(n.rule.subgroup.group.code)) {
				le.hasLa = false;
			}
			// Dito, falls keine andere LG erlaubt ist
			boolean alternativeErfassungsfd = false;
			for (Iterator i2 = lgs.iterator(); i2.hasNext();) {
				String s = (String) i2.next();
				if (!s.equals(n.rule.subgroup.group.code)) {
					alternativeErfassungsfd = true;
					break;
				}
			}
			// When hasLa was cleared above, this entry's group is missing from lgs, so this branch
			// means that no group at all is allowed for the code.
			if (!alternativeErfassungsfd && !le.hasLa) {
				le.hasLaAlt = false;
			}
			// Alterspruefung fuer Kinder
			if (ageY == -1 || ageY >= 16) {
				continue;
			}
			if (services.allowsCode(f.burnr, f.plz, resolveLg(f.wohnkanton), "KINC")) {
				continue; // Immer mit C erlaubt, kein Check
			}
			// With KINB the limit is the entry's minAge, e.g. age 10 against minAge 12 records
			// age12. Without it, any age under 16 is a breach and records age16. Neonatal groups
			// are exempt either way.
			boolean kindVarianteB = services.allowsCode(f.burnr, f.plz, resolveLg(f.wohnkanton), "KINB");
			if (lg.isNeo) {
				continue;
			}
			int minAge = n.minAge;
			if (kindVarianteB && ageY < minAge) {
				lg.verstossKind = true;
				lg.kinCodes.add("age" + minAge);
			} else if (!kindVarianteB && ageY < 16) {
				lg.verstossKind = true;
				lg.kinCodes.add("age16");
			}
		}
	}

	/**
	 * Walks every key in allCodes and resolves its group. For each group only the first branch
	 * whose outcome matches and whose group condition holds adds codes, so a group that fails its
	 * condition adds nothing.
	 */
	private void applyOutcome(LeistungGroups list, Falldaten f, OutputBuilder output) {
		for (Iterator i = list.allCodes.iterator(); i.hasNext();) {
			String o = (String) i.next();
			ControllingLg group = list.groupFor(o);
			if ((output.stats.code == (LaOutcome.LA_OK_ALT.getCode())) && !group.lacksLa() && group.allHasLaAlt()) {
				group.collectLaAltOnlyCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_OK_AMB.getCode()) && group.anyAmbiguous()) {
				group.collectAmbiguousCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_OK_LIGHT.getCode()) && group.isLight) {
				group.collectAllCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS.getCode()) && group.lacksLa()) {
				group.collectNoLaCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS_ALT.getCode()) && !group.allHasLaAlt()) {
				group.collectNoLaAltCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS_BPM.getCode()) && group.isBpmControlling()) {
				group.collectAllCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS_BPE.getCode()) && group.isBpeControlling()) {
				group.collectAllCodes(output.stats.codes);
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS_OP.getCode())) {
				// No codes collected
			} else if (output.stats.code == (LaOutcome.LA_VERSTOSS_KIN.getCode()) && group.verstossKind) {
				// Child breaches report the age markers recorded by collectRule, such as age16,
				// instead of catalog codes.
				output.stats.codes.addAll(group.kinCodes);
			}
		}
	}

	/******************************************************************************************/

	private Map collectCandidates(Falldaten f, OutputBuilder output, LeistungFilter skipable) {
		// Keyed by group code and subgroup name; each value is an EntryIndex that addEntries fills
		// per rule and per code.
		Map r = new TreeMap();
		// Only the first diagnosis is flagged light, and only its additional code is looked up as
		// well, as a non-light entry.
		boolean lightDiag = true;
		// Collect from ICDs
		if (f.diagnosen == null || f.diagnosen.isEmpty()) {
			// w31 flags a case without diagnoses.
			output.errors.add(ErrorCode.get("w31"));
		}
		for (Iterator i = f.diagnosen.iterator(); i.hasNext();) {
			FalldatenDiagnose d = (FalldatenDiagnose) i.next();
			LeistungInfo info = new LeistungInfo();
			info.side = d.seitigkeit;
			info.light = lightDiag;
			info.ambiguous = false;
			addEntries(output, CatalogType.ICD, d.code, info, r, skipable, f);
			// Clearing light here leaves the main code's entries unchanged, because addEntries
			// copied the flag into every entry it created.
			if (lightDiag && !d.zusatz.isEmpty()) {
				info.light = false;
				addEntries(output, CatalogType.ICD, d.zusatz, info, r, skipable, f);
			}
			lightDiag = false;
		}
		// Collect from CHOPs
		boolean ispt1 = true;
		for (Iterator i = f.behandlungen.iterator(); i.hasNext();) {
			FalldatenBehandlung b = (FalldatenBehandlung) i.next();
			LeistungInfo info = new LeistungInfo();
			info.side = b.seitigkeit;
			// The first treatment is flagged light as well, and ambExt 3 marks a treatment
			// ambiguous.
			info.light = ispt1;
			info.ambiguous = (b.ambExt != null && b.ambExt.equals("3"));
			info.op1 = b.op1;
			info.rolle1 = b.rolle1;
			info.op2 = b.op2;
			info.rolle2 = b.rolle2;
			addEntries(output, CatalogType.CHOP, b.code, info, r, skipable, f);
			ispt1 = false;
			// Check for OPS 40-anomalies
			if (b.opstat == 40) {
				output.errors.add(ErrorCode.get("w40"));
			}
		}
		// Add administrativ rules
		if (!r.isEmpty()) {
			// Administrative entries are added only when ICD or CHOP codes already gave a
			// candidate, and only for codes whose value lies in a catalog range; one shared info
			// with an empty side and no light flag serves all five.
			LeistungInfo info = new LeistungInfo();
			info.side = "";
			info.light = false;
			info.ambiguous = false;
			if (isAdmitted("S105", ageYears(f, output))) {
				addEntries(output, CatalogType.AD, "S105", info, r, skipable, f);
			}
			if (isAdmitted("S107", gestationWeeks(f, output))) {
				addEntries(output, CatalogType.AD, "S107", info, r, skipable, f);
			}
			if (isAdmitted("S108", birthWeight(f, output))) {
				addEntries(output, CatalogType.AD, "S108", info, r, skipable, f);
			}
			if (isAdmitted("S109", bodyMeasure(f, output))) {
				addEntries(output, CatalogType.AD, "S109", info, r, skipable, f);
			}
			if (isAdmitted("S110", freedomLevel(f, output))) {
				addEntries(output, CatalogType.AD, "S110", info, r, skipable, f);
			}
		}
		return r;
	}

	/**
	 * True when any AD entry for the code has adFrom <= value < adTo, e.g. a range 0 to 16 admits
	 * 15 but not 16; the -1 used for missing values passes only a range starting at or below -1.
	 */
	private boolean isAdmitted(String code, int value) {
		if (!index.containsKey(CatalogType.AD + "_" + code)) {
			return false;
		}
		for (Iterator i = ((List) index.get(CatalogType.AD + "_" + code)).iterator(); i.hasNext();) {
			DefinitionEntry n = (DefinitionEntry) i.next();
			if (n.adFrom > value || value >= n.adTo) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the subgroups of r that pass every check below, keyed by group code and subgroup
	 * name; checks run in order and the first failure drops the subgroup. It also prunes AD
	 * entries in r's rule maps in place, so callers see the pruned lists afterwards.
	 */
	private Map filterLgs(Map r, int ageY, int ageD) {
		Map r2 = new TreeMap();
		for (Iterator i = r.values().iterator(); i.hasNext();) {
			EntryIndex lgi = (EntryIndex) i.next();
			boolean skip = false;
			CatalogGroup lg = lgi.definition.group;
			// An icdOnly group or subgroup survives only if every entry in all of r is ICD, AD or
			// a CHOP of group NLG; a single other CHOP anywhere drops it.
			if (lg.icdOnly || lgi.definition.icdOnly) {
				boolean alleNurIcd = true;
				for (Iterator in = r.values().iterator(); in.hasNext();) {
					EntryIndex alleLG = (EntryIndex) in.next();
					for (Iterator i2 = alleLG.byRule.values().iterator(); i2.hasNext();) {
						KindIndex lgs = (KindIndex) i2.next();
						for (Iterator i3 = lgs.byCode.values().iterator(); i3.hasNext();) {
							ListEntry le = (ListEntry) i3.next();
							if (le.definition.catalogType == CatalogType.ICD//
									|| le.definition.catalogType == CatalogType.AD//
									|| (le.definition.catalogType == CatalogType.CHOP && le.definition.rule.subgroup.group.code.equals("NLG"))) {
								continue;
							}
							alleNurIcd = false;
						}
					}
				}
				if (!alleNurIcd) {
					skip = true;
				}
			}
			if (skip) {
				continue;
			}
			// Subgruppen-minGroups
			if (countNonDerived(lgi) < lgi.definition.minGroupsRequired) {
				// An early bound before the per-rule count below; rules flagged stopIfHd do not
				// count toward minGroupsRequired here.
				skip = true;
			}
			if (skip) {
				continue;
			}
			// Altersgruppen
			if (lg.minAge != -1 && lg.maxAge != -1) {
				// Bounds of 0 and 0 mark a newborn group, which accepts only age 0 with 0 to 29
				// days. Other ranges are inclusive, e.g. 0 to 15 keeps 15 and drops 16, and -1 on
				// either bound disables the check.
				if (lg.minAge == 0 && lg.maxAge == 0) {
					boolean akzeptiert = ageY == 0 && (0 <= ageD) && (ageD <= 29);
					if (!akzeptiert) {
						skip = true;
					}
				} else {
					if (!((lg.minAge <= ageY) && (ageY <= lg.maxAge))) {
						skip = true;
					}
				}
			}
			if (skip) {
				continue;
			}
			// HD-Gruppen
			if (lgi.definition.hdFlag) {
				// Kept only if some hdGroup rule holds an ICD entry flagged light. That flag comes
				// from the first diagnosis code, see addEntries.
				boolean unsicher = false;
				o: for (Iterator i2 = lgi.byRule.values().iterator(); i2.hasNext();) {
					KindIndex rules = (KindIndex) i2.next();
					if (!rules.definition.hdGroup) {
						continue;
					}
					for (Iterator i3 = rules.byCode.values().iterator(); i3.hasNext();) {
						ListEntry le = (ListEntry) i3.next();
						if (le.definition.catalogType == CatalogType.ICD) {
							if (!le.light) {
								continue;
							}
							unsicher = true;
							break o;
						}
					}
				}
				if (!unsicher) {
					skip = true;
				}
			}
			if (skip) {
				continue;
			}
			// Alle notwendigen Regeln erfüllt ?
			for (Iterator i1 = lgi.definition.rules.values().iterator(); i1.hasNext();) {
				CatalogRule rule = (CatalogRule) i1.next();
				// Each mustGroup rule of the subgroup must appear among the collected rules,
				// matched by rule name and subgroup name; a single missing one drops the subgroup.
				if (!rule.mustGroup) {
					continue;
				}
				// Check if any collected rule matches the required one
				boolean found = false;
				o: for (Iterator i2 = lgi.byRule.values().iterator(); i2.hasNext();) {
					KindIndex rules = (KindIndex) i2.next();
					if (!rules.definition.name.equals(rule.name) || !rules.definition.subgroup.name.equals(rule.subgroup.name)) {
						continue;
					}
					found = true;
					break o;
				}
				if (!found) {
					skip = true;
					break;
				}
			}
			if (skip) {
				continue;
			}
			// Reduce catalog entries in relation to ADs
			// Count rules with enough remaining entries
			int cnt1 = 0;
			// A collected rule counts toward minGroupsRequired only if it keeps at least
			// minCodesRequired entries after AD pruning and, when needsBilateral is set, merges to
			// side 0.
			for (Iterator i1 = lgi.byRule.values().iterator(); i1.hasNext();) {
				KindIndex rules = (KindIndex) i1.next();
				boolean filtered = false;
				// Remaining entries
				Map r3 = new TreeMap();
				for (Iterator i2 = rules.byCode.entrySet().iterator(); i2.hasNext();) {
					Map.Entry me = (Map.Entry) i2.next();
					// Non-AD entries are always kept. An AD entry stays only if the case value in
					// adValue falls in [adFrom, adTo), the same half-open range as isAdmitted.
					ListEntry le1 = (ListEntry) me.getValue();
					// Non-AD entries are always kept
					if (le1.definition.catalogType != CatalogType.AD) {
						r3.put(me.getKey(), le1);
						continue;
					}
					// Drop AD entry, if its value S105-S110 is out of range
					if (le1.definition.adFrom <= le1.adValue && le1.adValue < le1.definition.adTo) {
						r3.put(me.getKey(), le1);
					}
				}
				// The rule's map is refilled in place, so the pruning persists in r for later
				// calls on the same candidates.
				rules.byCode.clear();
				rules.byCode.putAll(r3);
				// Count
				if (rules.byCode.size() < rules.definition.minCodesRequired) {
					filtered = true;
				}
				if (filtered) {
					continue;
				}
				// Reached only when the pruned size met minCodesRequired, so an empty mustGroup
				// rule drops the subgroup only when minCodesRequired is 0 or less.
				if (rules.definition.mustGroup && rules.byCode.isEmpty()) {
					skip = true;
					break;
				}
				// A stop rule that meets its count drops the whole subgroup; the size test repeats
				// the check already passed above.
				if (rules.definition.stop && (rules.byCode.size() >= rules.definition.minCodesRequired)) {
					skip = true;
					break;
				}
				// stopIfHd drops the subgroup as soon as one remaining ICD entry is flagged light.
				if (rules.definition.stopIfHd) {
					// Detect unsichere Diagnose ("HD") -> ignore
					boolean hdDefinition = false;
					for (Iterator i3 = rules.byCode.values().iterator(); i3.hasNext();) {
						ListEntry le = (ListEntry) i3.next();
						if (le.definition.catalogType != CatalogType.ICD || !le.light) {
							continue;
						}
						hdDefinition = true;
						break;
					}
					if (hdDefinition) {
						skip = true;
						break;
					}
				}
				// needsBilateral requires the merged side flag of all entries to be 0, e.g. sides
				// 1 and 2 merge to 0 and count, while sides 1 and 1 stay 1 and do not.
				if (rules.definition.needsBilateral) {
					// Detect L/R
					String s = "";
					for (Iterator i2 = rules.byCode.values().iterator(); i2.hasNext();) {
						ListEntry le = (ListEntry) i2.next();
						s = mergeFlag(le.side, s);
					}
					if (!s.equals("0")) {
						filtered = true;
					}
				}
				if (filtered) {
					continue;
				}
				// Count matching rules
				cnt1++;
			}
			// Final count, e.g. minGroupsRequired 2 with only one qualifying rule drops the
			// subgroup.
			if (cnt1 < lgi.definition.minGroupsRequired) {
				skip = true;
			}
			if (skip) {
				continue;
			}
			r2.put(lgi.definition.group.code + "_" + lgi.definition.name, lgi);
		}
		return r2;
	}

	/**
	 * Counts the collected rules not flagged stopIfHd; filterLgs uses it as an early bound before
	 * the full count.
	 */
	private int countNonDerived(EntryIndex lgi) {
		int cnt = 0;
		for (Iterator i = lgi.byRule.values().iterator(); i.hasNext();) {
			KindIndex d = (KindIndex) i.next();
			if (d.definition.stopIfHd) {
				continue;
			}
			cnt++;
		}
		return cnt;
	}

	/**
	 * Maps sortOrder to group code and returns the codes in ascending sortOrder; entries that
	 * share a sortOrder collapse to the one written last.
	 */
	private Collection sortedLgValues(Map r2) {
		Map r = new TreeMap();
		for (Iterator i2 = r2.values().iterator(); i2.hasNext();) {
			EntryIndex lgi = (EntryIndex) i2.next();
			r.put(lgi.definition.group.sortOrder, lgi.definition.group.code);
		}
		return r.values();
	}

	/******************************************************************************************/

	@Override
	public void close() throws Exception {
		// Closes the report writer if one is set; otherwise there is nothing to close.
		if (output != null) {
			output.close();
		}
	}

	/******************************************************************************************/

	private void addEntries(OutputBuilder output, CatalogType type, String code, LeistungInfo info, Map r, LeistungFilter skipable, Falldaten f) {
		// An empty code adds nothing, and for the first diagnosis it also raises w31.
		if (code.isEmpty()) {
			if (info.light && type == CatalogType.ICD) {
				output.errors.add(ErrorCode.get("w31"));
			}
			return;
		}
		String key = type + "_" + code;
		if (!index.containsKey(key)) {
			return;
		}
		for (Iterator i = ((List) index.get(key)).iterator(); i.hasNext();) {
			DefinitionEntry n = (DefinitionEntry) i.next();
			// w10 is raised per noNb entry before the filter, so it shows up even for entries that
			// the pass skips.
			if (n.noNb) {
				output.errors.add(ErrorCode.get("w10"));
			}
			if (skipable.skip(n)) {
				continue;
			}
			// Entries nest three levels deep: the subgroup key, the rule key with the rule name
			// added, then the type_code key, so one code counts once per rule.
			String lgKey = n.rule.subgroup.group.code + "_" + n.rule.subgroup.name;
			if (!r.containsKey(lgKey)) {
				EntryIndex n2 = new EntryIndex();
				n2.definition = n.rule.subgroup;
				r.put(lgKey, n2);
			}
			EntryIndex lg = (EntryIndex) r.get(lgKey);
			String ruleKey = n.rule.subgroup.group.code + "_" + n.rule.subgroup.name + "_" + n.rule.name;
			if (!lg.byRule.containsKey(ruleKey)) {
				KindIndex d = new KindIndex();
				d.definition = n.rule;
				lg.byRule.put(ruleKey, d);
			}
			KindIndex rule = (KindIndex) lg.byRule.get(ruleKey);
			if (!rule.byCode.containsKey(key)) {
				ListEntry le = new ListEntry();
				le.definition = n;
				// On later hits for the same key, only the side flag and verstoss are updated.
				le.light = info.light;
				le.side = info.side; // L/R/M
				le.verstoss = info.ambiguous;
				rule.byCode.put(key, le);
			} else {
				// A repeat hit merges the side flag and keeps verstoss only while every hit was
				// ambiguous; e.g. a code seen with side 1 and then side 2 ends at 0.
				ListEntry le = (ListEntry) rule.byCode.get(key);
				le.side = mergeFlag(le.side, info.side);
				le.verstoss = le.verstoss && info.ambiguous;
			}
			ListEntry le = (ListEntry) rule.byCode.get(key);
			// adValue holds the case value for S105 to S110, for the range check in filterLgs.
			if (le.definition.adCode != null && !le.definition.adCode.isEmpty()) {
				try {
					switch (le.definition.adCode) {
						case "S105":
							le.adValue = ageYears(f, output);
							break;
						case "S107":
							le.adValue = gestationWeeks(f, output);
							break;
						case "S108":
							le.adValue = birthWeight(f, output);
							break;
						case "S109":
							le.adValue = bodyMeasure(f, output);
							break;
						case "S110":
							le.adValue = freedomLevel(f, output);
							break;
					}
				} catch(Exception ee) {
					rule.byCode.remove(key);
					if (rule.byCode.isEmpty()) {
						lg.byRule.remove(ruleKey);
					}
					if (lg.byRule.isEmpty()) {
						r.remove(lgKey);
					}
				}
			}
			// Operator codes of a treatment are attached to every entry of its code, each with its
			// role, which defaults to 1 when none is given; blanks are trimmed after the emptiness
			// test.
			if (info.op1 != null && !info.op1.isEmpty()) {
				String rolle = "";
				if (info.rolle1 == null) {
					rolle = "1";
				} else {
					rolle = info.rolle1;
				}
				le.relatedCodes.add(new StringPair(info.op1.trim(), rolle.trim()));
			}
			if (info.op2 != null && !info.op2.isEmpty()) {
				String rolle = "";
				if (info.rolle2 == null) {
					rolle = "1";
				} else {
					rolle = info.rolle2;
				}
				le.relatedCodes.add(new StringPair(info.op2.trim(), rolle.trim()));
			}
		}
	}

	/**
	 * Keeps at most max leading characters, e.g. max 2 turns "38+2" into "38".
	 */
	private String truncate(String str, int max) {
		if (str.length() <= max) {
			return str;
		}
		return str.substring(0, max);
	}

	/**
	 * Merges two side flags: equal values stay, 0 on either side wins, 1 with 2 gives 0, and any
	 * other mix returns the new value. Starting from "", the first value passes through unchanged.
	 */
	private String mergeFlag(String neu, String alt) {
		if (neu.equals(alt)) {
			return neu;
		}
		if (neu.equals("0")) {
			return "0";
		}
		if (alt.equals("0")) {
			return "0";
		}
		if (neu.equals("1") && alt.equals("2")) {
			return "0";
		}
		if (neu.equals("2") && alt.equals("1")) {
			return "0";
		}
		return neu;
	}

	/******************************************************************************************/

	private int ageYears(Falldaten f, OutputBuilder out) {
		// A missing or unparsable age defaults to 50, so later checks treat the case as an adult.
		// Out-of-range values raise w11 but are returned unchanged, e.g. 250 stays 250.
		Integer lebenJahre = parseInt(f.agey);
		if (lebenJahre == null || lebenJahre < 0 || lebenJahre > 200) {
			out.errors.add(ErrorCode.get("w11"));
		}
		return lebenJahre == null ? 50 : lebenJahre;
	}

	private int ageDays(Falldaten f, OutputBuilder out) {
		Integer lebenstage = parseInt(f.aged);
		// w12 applies only when agey is exactly "0" and the days are missing or outside 1 to 365.
		// w21 flags days given together with a positive year age; that call to ageYears can raise
		// w11 again.
		if (f.agey != null && f.agey.equals("0") && (lebenstage == null || lebenstage < 1 || lebenstage > 365)) {
			out.errors.add(ErrorCode.get("w12"));
		}
		if ((lebenstage != null && lebenstage > 0) && (ageYears(f, out) > 0)) {
			out.errors.add(ErrorCode.get("w21"));
		}
		return lebenstage == null ? 0 : lebenstage;
	}

	private int gestationWeeks(Falldaten f, OutputBuilder out) {
		// Only the first two characters are parsed. Values outside 0 to 52 raise w13 but are kept,
		// and a missing value gives -1.
		Integer ssw = parseInt(truncate(f.ssw, 2));
		if (ssw != null && (ssw < 0 || ssw > 52)) {
			out.errors.add(ErrorCode.get("w13"));
		}
		return ssw == null ? -1 : ssw;
	}

	private int birthWeight(Falldaten f, OutputBuilder out) {
		Integer ggw = parseInt(f.ggw);
		// Weights outside 250 to 20000 raise w14 but are kept; a missing value gives -1.
		if (ggw != null && (ggw < 250 || ggw > 20000)) {
			out.errors.add(ErrorCode.get("w14"));
		}
		return ggw == null ? -1 : ggw;
	}

	private int bodyMeasure(Falldaten f, OutputBuilder out) {
		Integer dmb = parseInt(f.dmb);
		// Values outside 0 to 10000 raise w15 but are kept; a missing value gives -1.
		if (dmb != null && (dmb < 0 || dmb > 10000)) {
			out.errors.add(ErrorCode.get("w15"));
		}
		return dmb == null ? -1 : dmb;
	}

	private int freedomLevel(Falldaten f, OutputBuilder out) {
		// No range check here; a missing value gives -1.
		Integer s11 = parseInt(f.freiwilligkeit);
		return s11 == null ? -1 : s11;
	}

	/**
	 * Returns null for null, empty or unparsable text, e.g. " 12" with a leading space; each
	 * caller turns null into its own default.
	 */
	private Integer parseInt(String str) {
		if (str == null) {
			return null;
		}
		if (str.isEmpty()) {
			return null;
		}
		try {
			return new Integer(str);
		} catch (Exception ee) {
		}
		return null;
	}

	/******************************************************************************************/

	public List getConfigLines() {
		// Passes through the rule names of the loaded GrouperRules.
		return context.getRuleNames();
	}

	public List getLGs() {
		List r = new ArrayList();
		// BP is listed first and skipped inside the loop, so it appears once; the other codes
		// follow in sortedGroups order, each with a trailing semicolon.
		r.add("BP;");
		for (Iterator i2 = definition.sortedGroups().iterator(); i2.hasNext();) {
			CatalogGroup lg = (CatalogGroup) i2.next();
			if (lg.code.equals("BP")) {
				continue;
			}
			r.add(lg.code + ";");
		}
		return r;
	}

	public List getMFZSs() {
		List r = new ArrayList();
		for (Iterator i2 = definition.sortedGroups().iterator(); i2.hasNext();) {
			CatalogGroup lg = (CatalogGroup) i2.next();
			if (lg.mfzHospital == 0) {
				continue;
			}
			// A value of 1 prints as an empty field, while e.g. mfzHospital 3 gives "code;3";
			// groups with 0 are left out.
			r.add(lg.code + ";" + (lg.mfzHospital == 1 ? "" : lg.mfzHospital));
		}
		return r;
	}

	public List getMFZOs() {
		List r = new ArrayList();
		for (Iterator i2 = definition.sortedGroups().iterator(); i2.hasNext();) {
			CatalogGroup lg = (CatalogGroup) i2.next();
			if (lg.mfzOperator == 0) {
				continue;
			}
			// Same format as getMFZSs but driven by mfzOperator: 1 gives an empty field and 0
			// omits the group.
			r.add(lg.code + ";" + (lg.mfzOperator == 1 ? "" : lg.mfzOperator));
		}
		return r;
	}

	public String getLG() {
		List r = new ArrayList();
		// Each item is code:mfzHospital:mfzOperator, with BP first as 0:0; the list's toString
		// puts the items in brackets, separated by commas.
		r.add("BP:0:0");
		for (Iterator i2 = definition.sortedGroups().iterator(); i2.hasNext();) {
			CatalogGroup lg = (CatalogGroup) i2.next();
			if (lg.code.equals("BP")) {
				continue;
			}
			r.add(lg.code + ":" + lg.mfzHospital + ":" + lg.mfzOperator);
		}
		return r.toString();
	}

	public String getListenSpitaeler() {
		return this.getLeistungsauftraege().getSpitaeler().toString();
	}

	private String resolveLg(String caseLg) {
		// A non-empty override applies to every case; otherwise the case's own canton is used.
		if (!overrideLg.isEmpty()) {
			return overrideLg;
		} else {
			return caseLg;
		}
	}
}
