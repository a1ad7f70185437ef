package splg.grouper;

/**
 * One row of ScoreTable: the scores of both operators for their active flags.
 */
public class CombineRule {
    public boolean firstActive;
    public boolean secondActive;
    public double firstScore;
    public double secondScore;
    public CombineRule(boolean firstActive, boolean secondActive, double firstScore, double secondScore) {
        this.firstActive = firstActive;
        this.secondActive = secondActive;
        this.firstScore = firstScore;
        this.secondScore = secondScore;
    }
    public boolean matches(boolean firstActive, boolean secondActive) {
        return this.firstActive == firstActive && this.secondActive == secondActive;
    }
}
