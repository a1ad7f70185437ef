/*
 * Gathers the licence list, the Medreg course catalogue, the qualification rules and the
 * per-hospital role corrections behind one query interface for CaseGrouper. create loads all four
 * from the paths that DataFiles supplies. The other methods delegate to these sources, and return
 * neutral answers when there are no corrections.
 */
package splg.grouper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import splg.credit.Corrections;
import splg.credit.Course;
import splg.credit.CourseCatalog;
import splg.credit.CourseRules;
import splg.credit.CreditData;
import splg.credit.ImplicationDeclarations;
import splg.files.DataFiles;

public class GrouperRules {

	private CreditData licences;
	private CourseCatalog qualRules;
	private CourseRules caseRules;
	private Corrections roleRules;
	private boolean enabled = true;

	public static GrouperRules create(DataFiles files) throws IOException {
		return new GrouperRules(
		    new CreditData(files.getDirectory()),
		    new CourseCatalog(files.getMedregFile(),
		                      new ImplicationDeclarations(files.getOverrideFile(), files.getOverrideYearFile())),
		    new CourseRules(files.getRulesFile()),
		    new Corrections(files.getCorrectionsFile()));
	}

	public GrouperRules(CreditData licences, CourseCatalog qualRules, CourseRules caseRules, Corrections roleRules) {
		this.licences = licences;
		this.qualRules = qualRules;
		this.caseRules = caseRules;
		this.roleRules = roleRules;
	}

	public boolean isAuthorized(String gln) {
		// True only when the catalogue holds a course for the GLN.
		return enabled && qualRules.getCourse(gln) != null;
	}

	public Course findSurgeon(String gln)	{
		if(!enabled) return null;
		return qualRules.getCourse(gln);
	}

	/**
	 * Unlike isAuthorized, this is not gated by enabled. An unknown GLN is reported on the console
	 * and counted as qualified.
	 */
	public boolean isQualified(String gln, String group, int year, boolean highVolume) {
		Course course = qualRules.getCourse(gln);
		if(course == null) {
			System.out.println("Operateur mit GLN " + gln + " nicht gefunden");
			return true;
		}
		return caseRules.matches(course, group, year, highVolume);
	}

	public boolean isReady() {
		// Requires the Medreg catalogue to be loaded and at least one course rule to be present.
		return enabled && qualRules.isLoaded() && caseRules.hasRules();
	}

	public boolean hasLicenceData() {
		return licences.hasData();
	}

	public boolean hasRule(String group, String gln) {
		return licences.isAdmitted(gln, group);
	}

	public boolean hasExclusion(String group, String gln) {
		// Delegates to licences.isCountable. CaseGrouper uses a true result, together with licence
		// data being present, to mark the operator as not admitted.
		return licences.isCountable(gln, group);
	}

	public String getRoleRule(String burnr, String group) {
		// "keine" is the name that CaseGrouper treats as no role rule.
		if(roleRules == null) return "keine";
		return roleRules.lookup(burnr, group);
	}

	public List getCoreTeam(String burnr, String group) {
		if(roleRules == null) return Collections.emptyList();
		return roleRules.lookupList(burnr, group);
	}

	public String getRuleValue(String burnr, String group, String field) {
		// Without corrections, the requested field name itself is returned.
		if(roleRules == null) return field;
		return roleRules.lookupGln(burnr, group, field);
	}

	public List getRuleNames() {
		if(roleRules == null) return Collections.emptyList();
		return roleRules.describe();
	}
}
