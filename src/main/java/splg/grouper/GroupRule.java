/*
 * One row of a lookup table, holding a key of two active flags and two role numbers, and the two
 * scores the row gives when its key matches.
 */
package splg.grouper;

/**
 * One row of RuleTable: the scores of both operators for their active flags and roles.
 */
public class GroupRule {
    public boolean firstActive;
    public boolean secondActive;
    public int firstRole;
    public int secondRole;
    public double firstScore;
    public double secondScore;
    public GroupRule(boolean firstActive, boolean secondActive, int firstRole, int secondRole, double firstScore, double secondScore) {
        this.firstActive = firstActive;
        this.secondActive = secondActive;
        this.firstRole = firstRole;
        this.secondRole = secondRole;
        this.firstScore = firstScore;
        this.secondScore = secondScore;
    }
    /**
     * A row applies only when both flags and both role numbers are exactly equal to the given
     * ones; no value acts as a wildcard.
     */
    public boolean matches(boolean firstActive, boolean secondActive, int firstRole, int secondRole) {
        return this.firstActive == firstActive && this.secondActive == secondActive
                && this.firstRole == firstRole && this.secondRole == secondRole;
    }
}
