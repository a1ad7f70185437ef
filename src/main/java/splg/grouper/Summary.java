package splg.grouper;

import java.util.Set;
import java.util.TreeSet;

/**
 * The TreeSet keeps codes sorted and without duplicates; count is set independently.
 */
public class Summary {
    public int count = 0;
    public Set codes = new TreeSet();
}
