package splg.grouper;

import java.util.Set;
import java.util.TreeSet;

/**
 * The TreeSet keeps codes sorted and without duplicates; code is set independently.
 */
public class Summary {
    public int code = 0;
    public Set codes = new TreeSet();
}
