/*
 * Returns an operator's points for a case, either from the role table or from the formula scoring,
 * with the choice fixed per instance. The formula variant uses only the two activity flags and
 * ignores the role codes.
 */
package splg.grouper;

public class ScoreCalculator {

	private ScoreTable formulaScoring;
	private RuleTable tableScoring;
	private boolean formulaBased;

	public ScoreCalculator(boolean formulaBased) {
		tableScoring = new RuleTable();
		formulaScoring = new ScoreTable();
		this.formulaBased = formulaBased;
	}

	public double getFirstPoints(boolean am1, boolean am2, String ap1, String ap2) {
		if (!formulaBased) {
			return tableScoring.lookupFirst(am1, am2, ap1, ap2);
		} else {
			return formulaScoring.getFirst(am1, am2);
		}
	}

	public double getSecondPoints(boolean am1, boolean am2, String ap1, String ap2) {
		if (!formulaBased) {
			return tableScoring.lookupSecond(am1, am2, ap1, ap2);
		} else {
			return formulaScoring.getSecond(am1, am2);
		}
	}

}
