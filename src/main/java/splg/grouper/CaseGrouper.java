/*
 * Decides, for one case and one group code, which of up to two operators count and how each is
 * credited, then appends their weighted points to the shared output. groupCase drives everything:
 * it normalises the pair, checks licence admission and then Medreg qualification for each
 * operator, applies the hospital's role rule through the disqualify and correctRoles helpers, and
 * finally asks ScoreCalculator for points. The pair and the case data are kept in fields and
 * replaced on every call, so the private helpers and logEntry always read the current case, and
 * calls on one instance must not overlap. annotateHipKnee also writes hip/knee tags into the
 * output builder's info string.
 */
package splg.grouper;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import splg.data.falldaten.Falldaten;
import splg.logoutput.report.ReportWriter;

// Ermittlung des SPLG-Operateurs und Punkte-Berechnung
public class CaseGrouper {

	/**
	 * Per-call state, rebuilt at the start of each groupCase and read by the private helpers.
	 */
	private OperatorPair pair;
	private GrouperRules rules;
	private ReportWriter logger;
	private OutputBuilder context;
	/**
	 * annotateHipKnee casts the elements to EntryIndex, so only such objects may be placed in this
	 * collection.
	 */
	private Collection groups;
	/**
	 * Year passed to every qualification check.
	 */
	private int year;
	/**
	 * Case being grouped; logEntry and the core-team lookups read its burnr, so it is set before
	 * the first log line.
	 */
	private Falldaten caseData;

	public CaseGrouper(OutputBuilder output, GrouperRules rules, ReportWriter logger, Collection groups, int year) {
		this.context = output;
		this.rules = rules;
		this.logger = logger;
		this.groups = groups;
		this.year = year;
	}

	/**
	 * The pair is evaluated in fixed stages, and each stage reads flags set by the one before.
	 * Licence admission sets the active flags, and qualification sets the qualified flags and may
	 * clear activity. The role rule may then drop or promote an operator and rewrite roles, and
	 * only after that are points computed. Reordering these stages changes what the later steps
	 * see.
	 */
	public void groupCase(String group, Operator op1, Operator op2, Falldaten data) {
		pair = new OperatorPair(op1, op2);
		// If both operators are null, nothing is logged or scored. After this line first is never
		// null, because the constructor moves a lone second operator into first.
		if(pair.isEmpty()) return;
		caseData = data;
		// When the same GLN is entered twice it counts once; the second entry is dropped before
		// any state is set for it.
		if (pair.second != null && pair.second.getGln().equals(pair.first.getGln())) {
			logEntry(pair.second.getGln(), "GLN zweimal eingetragen. Zweiten Eintrag gelöscht.");
			pair.second = null;
		}
		// With rules loaded, these three groups start at factor 1, so factor 2 can come only from
		// the paired checks below.
		if (rules.isReady() && (group.equals("GEFA") || group.equals("GEF3") || group.equals("ANG3"))) {
			if(pair.first != null) pair.first.setFactor(1);
			if(pair.second != null) pair.second.setFactor(1);
		}
		// Roles are compared as strings so that the lower role code goes first; for example, roles
		// "4" and "1" are swapped to "1", "4".
		if (pair.first != null && pair.second != null && pair.first.getRole().compareTo(pair.second.getRole()) > 0) {
			pair.swap();
		}
		if (pair.first != null) {
			logEntry(pair.first.getGln(), "SPLG:          " + group);
			pair.firstRole = pair.first.getRole();
			// Admission is decided in three steps. A licence entry for the group activates the
			// operator, and a hasExclusion hit with licence data present deactivates it. Otherwise
			// the operator gets a temporary admission.
			if (rules.hasRule(group, pair.first.getGln())) {
				logEntry(pair.first.getGln(), "Fallzahl:      Erstoperateur besitzt Zulassung für SPLG " + group);
				pair.firstActive = true;
			} else if (rules.hasLicenceData() && rules.hasExclusion(group, pair.first.getGln())) {
				logEntry(pair.first.getGln(), "Fallzahl:      Erstoperateur ist nicht zugelassen für SPLG " + group);
				pair.firstActive = false;
			} else {
				logEntry(pair.first.getGln(), "Fallzahl:      Erstoperateur ist neu und hat temporäre Zulassung für SPLG " + group );
				pair.firstActive = true;
				// Without loaded rules, a new operator who reports role 2 does not get the
				// temporary admission.
				if (pair.firstRole.equals("2") && !rules.isReady()) {
					logEntry(pair.first.getGln(), "Fallzahl:      Aufgrund Rolle 2 = " + roleText("2") + " wird Erstoperateur");
					logEntry(pair.first.getGln(), "Fallzahl:      als nicht zugelassen/qualifiziert angeschaut");
					pair.firstActive = false;
				}
			}
		}
		// Mirrors the first-operator block for the second operator.
		if (pair.second != null) {
			logEntry(pair.second.getGln(), "SPLG:          " + group);
			pair.secondRole = pair.second.getRole();
			if (rules.hasRule(group, pair.second.getGln())) {
				logEntry(pair.second.getGln(), "Fallzahl:      Zweitoperateur besitzt Zulassung für SPLG " + group);
				pair.secondActive = true;
			} else if (rules.hasLicenceData() && rules.hasExclusion(group, pair.second.getGln())) {
				logEntry(pair.second.getGln(), "Fallzahl:      Zweitoperateur ist nicht zugelassen für SPLG " + group);
				pair.secondActive = false;
			} else {
				logEntry(pair.second.getGln(), "Fallzahl:      Zweitoperateur ist neu und bekommt temporäre Zulassung für SPLG " + group );
				pair.secondActive = true;
				if (pair.secondRole.equals("2") && !rules.isReady()) {
					logEntry(pair.second.getGln(), "Fallzahl:      Aufgrund Rolle 2 = " + roleText("2") + " wird Zweitoperateur");
					logEntry(pair.second.getGln(), "Fallzahl:      als nicht zugelassen/qualifiziert angeschaut");
					pair.secondActive = false;
				}
			}
		}
		// Qualification runs only for active operators and only when rules are ready. If the GLN
		// has no Medreg entry, the qualified flag stays null, which correctRoles treats as
		// unchecked.
		if (pair.first != null && pair.firstActive) {
			String gln = pair.first.getGln();
			// Hip/knee tagging depends only on the group and the case's codes, so it also happens
			// when rules are not ready.
			if (group.equals("BEW7.3")) {
				annotateHipKnee(gln);
			}
			if (rules.isReady()) {
				logEntry(gln, "Rolle:         Ist Erstoperateur mit Rolle " + pair.firstRole + " = " + roleText(pair.firstRole));
				if (rules.isAuthorized(gln)) {
					// The three paired branches credit a role 1 / role 4 team from complementary
					// fields. For ANG3 the first operator must qualify for GEF3 and the second for
					// ANG3, and GEF3 is the reverse. GEFA needs one operator in GEFA_1 and the
					// other in GEFA_2. A match sets factor 2 on both operators, which doubles
					// their weighted points.
					if (group.equals("ANG3") && pair.second != null && pair.secondActive
					    && rules.isAuthorized(pair.second.getGln())
					    && rules.isQualified(pair.second.getGln(), group, year, true)
					    && rules.isQualified(gln, "GEF3", year, true)
					    && pair.firstRole.equals("1") && pair.second.getRole().equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG GEF3");
						logEntry(gln, "Qualifikation: Zweitoperateur ist qualifiziert für SPLG ANG3");
						pair.firstQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (group.equals("GEF3") && pair.second != null && pair.secondActive
					           && rules.isAuthorized(pair.second.getGln())
					           && rules.isQualified(pair.second.getGln(), group, year, true)
					           && rules.isQualified(gln, "ANG3", year, true)
					           && pair.firstRole.equals("1") && pair.second.getRole().equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG ANG3");
						logEntry(gln, "Qualifikation: Zweitoperateur ist qualifiziert für GEF3");
						pair.firstQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (group.equals("GEFA") && pair.second != null && pair.secondActive
					           && rules.isAuthorized(pair.second.getGln())
					           && ((rules.isQualified(pair.second.getGln(), "GEFA_1", year, true)
					                && rules.isQualified(gln, "GEFA_2", year, true))
					               || (rules.isQualified(pair.second.getGln(), "GEFA_2", year, true)
					                   && rules.isQualified(gln, "GEFA_1", year, true)))
					           && pair.firstRole.equals("1") && pair.second.getRole().equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG GEFA");
						logEntry(gln, "Qualifikation: Zweitoperateur aus unterschiedlichem Fachbereich");
						pair.firstQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (rules.isQualified(gln, group, year, true)) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG " + group);
						pair.firstQualified = true;
					} else {
						logEntry(gln, "Qualifikation: Ist nicht qualifiziert für SPLG " + group);
						pair.firstQualified = false;
						// A failed qualification withdraws the temporary admission granted above,
						// but a licensed operator stays active.
						if (!rules.hasRule(group, pair.first.getGln())) {
							pair.firstActive = false;
						}
					}
				} else {
					logEntry(gln, "Qualifikation: Medreg-Daten nicht vorhanden, keine Checks möglich");
					logMissingData(gln);
				}
			}
		}
		if (pair.second != null && pair.secondActive) {
			String gln = pair.second.getGln();
			if (group.equals("BEW7.3")) {
				annotateHipKnee(gln);
			}
			if (rules.isReady()) {
				logEntry(gln, "Rolle:         Ist Zweitoperateur mit Rolle " + pair.secondRole + " = " + roleText(pair.secondRole));
				if (rules.isAuthorized(gln)) {
					// Runs the same pairing tests from the second operator's side. This block sets
					// only secondQualified, so each operator's flag comes from its own block.
					if (group.equals("ANG3") && pair.first != null && pair.firstActive
					    && rules.isAuthorized(pair.first.getGln())
					    && rules.isQualified(pair.first.getGln(), "GEF3", year, true)
					    && rules.isQualified(gln, group, year, true)
					    && pair.first.getRole().equals("1") && pair.secondRole.equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG ANG3");
						logEntry(gln, "Qualifikation: Erstoperateur ist qualifiziert für SPLG GEF3");
						pair.secondQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (group.equals("GEF3") && pair.first != null && pair.firstActive
					           && rules.isAuthorized(pair.first.getGln())
					           && rules.isQualified(pair.first.getGln(), "ANG3", year, true)
					           && rules.isQualified(gln, group, year, true)
					           && pair.first.getRole().equals("1") && pair.secondRole.equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG GEF3");
						logEntry(gln, "Qualifikation: Erstoperateur ist qualifiziert für SPLG ANG3");
						pair.secondQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (group.equals("GEFA") && pair.first != null && pair.firstActive
					           && rules.isAuthorized(pair.first.getGln())
					           && ((rules.isQualified(pair.first.getGln(), "GEFA_1", year, true)
					                && rules.isQualified(gln, "GEFA_2", year, true))
					               || (rules.isQualified(pair.first.getGln(), "GEFA_2", year, true)
					                   && rules.isQualified(gln, "GEFA_1", year, true)))
					           && pair.first.getRole().equals("1") && pair.secondRole.equals("4")) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG GEFA");
						logEntry(gln, "Qualifikation: Erstoperateur aus unterschiedlichem Fachbereich");
						pair.secondQualified = true;
						pair.first.setFactor(2);
						pair.second.setFactor(2);
					} else if (rules.isQualified(gln, group, year, true)) {
						logEntry(gln, "Qualifikation: Ist qualifiziert für SPLG " + group);
						pair.secondQualified = true;
					} else {
						logEntry(gln, "Qualifikation: Ist nicht qualifiziert für SPLG " + group);
						pair.secondQualified = false;
						if (!rules.hasRule(group, pair.second.getGln())) {
							pair.secondActive = false;
						}
					}
				} else {
					logEntry(gln, "Qualifikation: Medreg-Daten nicht vorhanden, keine Checks möglich");
					logMissingData(gln);
				}
			}
		}
		// Looks up the role rule for this hospital and group. The name "keine", and any name other
		// than the four handled below, leaves the pair unchanged.
		String ruleName = rules.getRoleRule(data.burnr, group);
		switch(ruleName) {
		case "keine": break;
		// Disqualification runs before correctRoles, so roles are corrected only for the operators
		// that remain.
		case "kernteam": disqualifyByCoreTeam(pair, group); correctRoles(pair); break;
		case "13zu1": disqualifyBy13zu1(pair); correctRoles(pair); break;
		case "primat": disqualifyByPrimat(pair, group); correctRoles(pair); break;
		case "titel": correctRoles(pair); break;
		}

		// With licence data the formula scoring is used; otherwise the role table is used.
		ScoreCalculator calculator = new ScoreCalculator(rules.hasLicenceData());
		if(pair.first == null && pair.second == null) {
			return;
		}
		if(pair.first != null && pair.second == null) {
			// A lone operator is scored as if partnered by an inactive operator with role "0".
			double points1 = calculator.getFirstPoints(pair.firstActive, false, pair.firstRole, "0");
			// The log shows weighted points; setPoints stores them unweighted, and weighting is
			// applied again when the ScoreEntry is built.
			logEntry(pair.first.getGln(), String.format (Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", points1 * pair.first.getWeighted() ));
			pair.first.setPoints(points1);
		} else {
			double points1 = calculator.getFirstPoints(pair.firstActive, pair.secondActive, pair.firstRole, pair.secondRole);
			double points2 = calculator.getSecondPoints(pair.firstActive, pair.secondActive, pair.firstRole, pair.secondRole);
			logEntry(pair.first.getGln(), String.format (Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", points1 * pair.first.getWeighted() ));
			logEntry(pair.second.getGln(), String.format (Locale.ENGLISH, "MFZ-Punkte:    %.1f Punkte", points2 * pair.second.getWeighted() ));
			pair.first.setPoints(points1);
			pair.second.setPoints(points2);
		}
		if(pair.first != null) {
			// Each remaining operator adds one ScoreEntry per case, for example 1.0 points ×
			// weight 1.0 × factor 2 = 2.0.
			context.operators.points.add(new ScoreEntry(pair.first.gln, group, pair.first.getPoints() * pair.first.getWeighted()));
		}
		if(pair.second != null) {
			context.operators.points.add(new ScoreEntry(pair.second.gln, group, pair.second.getPoints() * pair.second.getWeighted()));
		}
	}

	/**
	 * Rewrites only the pair's role strings, which feed the points lookup; Operator.role keeps the
	 * reported value. The qualified flags are Booleans set from literals, so comparing them by
	 * identity with Boolean.TRUE and Boolean.FALSE matches them, and null means unchecked. Both
	 * qualified gives roles 1 and 4, only the first qualified gives 3 and 2, and only the second
	 * gives 2 and 3. If the first is qualified and the second unchecked, the first becomes role 1.
	 * Any other combination leaves the roles unchanged.
	 */
	private void correctRoles(OperatorPair pair) {
		if(pair.firstQualified == Boolean.TRUE && pair.secondQualified == Boolean.TRUE) {
			if (!pair.firstRole.equals("1")) {
				logEntry(pair.first.getGln(), "Qualifikation: Rolle korrigiert von " + pair.firstRole + " = " + roleText(pair.firstRole));
				logEntry(pair.first.getGln(), "Qualifikation: nach 1 = " + roleText("1"));
				pair.firstRole = "1";
			} if(!pair.secondRole.equals("4")) {
				logEntry(pair.second.getGln(), "Qualifikation: Rolle korrigiert von " + pair.secondRole + " = " + roleText(pair.secondRole));
				logEntry(pair.second.getGln(), "Qualifikation: nach 4 = " + roleText("4"));
				pair.secondRole = "4";
			}
		} else if(pair.firstQualified == Boolean.TRUE && pair.secondQualified == Boolean.FALSE) {
			if (!pair.firstRole.equals("3")) {
				logEntry(pair.first.getGln(), "Qualifikation: Rolle korrigiert von " + pair.firstRole + " = " + roleText(pair.firstRole));
				logEntry(pair.first.getGln(), "Qualifikation: nach 3 = " + roleText("3"));
				pair.firstRole = "3";
			} if(!pair.secondRole.equals("2")) {
				logEntry(pair.second.getGln(), "Qualifikation: Rolle korrigiert von " + pair.secondRole + " = " + roleText(pair.secondRole));
				logEntry(pair.second.getGln(), "Qualifikation: nach 2 = " + roleText("2"));
				pair.secondRole = "2";
			}
		} else if(pair.firstQualified == Boolean.FALSE && pair.secondQualified == Boolean.TRUE) {
			if (!pair.firstRole.equals("2")) {
				logEntry(pair.first.getGln(), "Qualifikation: Rolle korrigiert von " + pair.firstRole + " = " + roleText(pair.firstRole));
				logEntry(pair.first.getGln(), "Qualifikation: nach 2 = " + roleText("2"));
				pair.firstRole = "2";
			} if(!pair.secondRole.equals("3")) {
				logEntry(pair.second.getGln(), "Qualifikation: Rolle korrigiert von " + pair.secondRole + " = " + roleText(pair.secondRole));
				logEntry(pair.second.getGln(), "Qualifikation: nach 3 = " + roleText("3"));
				pair.secondRole = "3";
			}
		} else if(pair.firstQualified == Boolean.TRUE && pair.secondQualified == null) {
			if (!pair.firstRole.equals("1")) {
				logEntry(pair.first.getGln(), "Qualifikation: Rolle korrigiert von " + pair.firstRole + " = " + roleText(pair.firstRole));
				logEntry(pair.first.getGln(), "Qualifikation: nach 1 = " + roleText("1"));
				pair.firstRole = "1";
			}
		}
	}

	/**
	 * Needs both operators and a non-empty core-team list for the hospital and group. If exactly
	 * one GLN is in the team, only that operator remains, as first. For example, team [B] with
	 * pair A, B promotes B to first and clears second. If both or neither are in the team, nothing
	 * changes.
	 */
	private void disqualifyByCoreTeam(OperatorPair pair, String group) {
		if(pair.first==null || pair.second==null) return;
		List glns = rules.getCoreTeam(caseData.burnr, group);
		if(glns.isEmpty()) return;
		String gln1 = pair.first.getGln();
		String gln2 = pair.second.getGln();
		if(glns.contains(gln1) && !glns.contains(gln2)) {
			logEntry(pair.second.getGln(), "Qualifikation: Disqualifiziert da nicht Teil Kernteam");
			pair.clearSecond();
		} else if(!glns.contains(gln1) && glns.contains(gln2)) {
			logEntry(pair.first.getGln(), "Qualifikation: Disqualifiziert da nicht Teil Kernteam");
			pair.promoteSecond();
			pair.clearSecond();
		}
	}

	/**
	 * When the first operator belongs to the core team, the second is dropped whether or not it is
	 * a member.
	 */
	private void disqualifyByPrimat(OperatorPair pair, String group) {
		if(pair.first==null || pair.second==null) return;
		List glns = rules.getCoreTeam(caseData.burnr, group);
		if(glns.isEmpty()) return;
		String gln1 = pair.first.getGln();
		if(glns.contains(gln1)) {
			logEntry(pair.second.getGln(), "Qualifikation: Disqualifiziert aufgrund Regel Primat");
			pair.clearSecond();
		}
	}

	/**
	 * Runs before correctRoles, so it uses the roles as reported: a role 1 first operator paired
	 * with a role 3 second operator keeps only the first.
	 */
	private void disqualifyBy13zu1(OperatorPair pair) {
		if(pair.first==null || pair.second==null) return;
		if(pair.firstRole.equals("1") && pair.secondRole.equals("3")) {
			logEntry(pair.second.getGln(), "Qualifikation: Disqualifiziert wegen 13zu1 Regel");
			pair.clearSecond();
		}
	}

	/**
	 * Labels for log lines; unknown codes read "Andere".
	 */
	private String roleText(String role) {
		switch(role) {
		case "1": return "Zugelassener Erstoperateur";
		case "2": return "Erstoperateur ohne Zulassung";
		case "3": return "Zugelassener Operateur als Supervisor und Assistenz";
		case "4": return "Zugelassener zweiter Hauptoperateur";
		default: return "Andere";
		}
	}

	// Vermerkt anhand der Codes, ob BEW7.3 Hüfte und/oder Knie betrifft
	private void annotateHipKnee(String gln) {
		// Scans every code entry of every group, not only the current group's. Each tag is
		// appended at most once, so info grows from "" to "hip" to "hip,knee". context.info must
		// be non-null.
		for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
			EntryIndex index = (EntryIndex) groupIt.next();
			for (Iterator kindIt = index.byRule.values().iterator(); kindIt.hasNext();) {
				for (Iterator entryIt = ((KindIndex) kindIt.next()).byCode.values().iterator(); entryIt.hasNext();) {
					ListEntry e = (ListEntry) entryIt.next();
					if (e.definition.code.startsWith("8005") || e.definition.code.startsWith("8151") || e
					    .definition.code.startsWith("8152")) {
						if (!context.info.contains("hip")) {
							logEntry(gln, "Anmerkung:     BEW7.3 betrifft Hüfte");
							if (context.info.isEmpty()) {
								context.info = "hip";
							} else {
								context.info = context.info + ",hip";
							}
						}
					} else if (e.definition.code.startsWith("8006") || e.definition.code.startsWith("8154")) {
						if (!context.info.contains("knee")) {
							logEntry(gln, "Anmerkung:     BEW7.3 betrifft Knie");
							if (context.info.isEmpty()) {
								context.info = "knee";
							} else {
								context.info = context.info + ",knee";
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when there is no report writer. Otherwise each line is tagged with the current
	 * case's burnr, plz and fallid.
	 */
	private void logEntry(String gln, String text) {
		if(logger == null) return;
		logger.addEntry(gln, caseData.burnr, caseData.plz, caseData.fallid, text);
	}

	/**
	 * Records a GLN for which Medreg data was missing.
	 */
	private void logMissingData(String gln) {
		if(logger == null) return;
		logger.addUnmatchedGln(gln);
	}

}
