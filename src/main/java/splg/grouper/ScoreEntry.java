package splg.grouper;

/**
 * Points of one operator (mfzo, the GLN) for one group (lg).
 */
public class ScoreEntry {
    public String mfzo;
    public String lg;
    public double weight;
    public ScoreEntry(String mfzo, String lg, double weight) {
        this.mfzo = mfzo;
        this.lg = lg;
        this.weight = weight;
    }
}
