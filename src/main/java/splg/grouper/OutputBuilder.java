/*
 * Gathers the pieces of one grouper result in public mutable fields and turns them into a
 * GrouperOutput. Callers set the fields and then call build. build passes the scalar values to the
 * constructor and replays each list through the output's add methods.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;
import splg.output.grouper.LgPunkt;

public class OutputBuilder {
    public String name;
    public int level;
    public String title;
    public List members = new ArrayList();
    public List mfzNames = new ArrayList();
    public OperatorSet operators = new OperatorSet();
    public Summary stats = new Summary();
    /**
     * As a TreeSet, errors stays sorted and free of duplicates. Its first element is therefore the
     * smallest code, not the first one added.
     */
    public Set errors = new TreeSet();
    public String info = "";
    public String note = "";
    public List queries = new ArrayList();
    public OutputBuilder(String name, int level) {
        this.name = name;
        this.level = level;
    }
    public GrouperOutput build() {
        // An empty errors set gives a null primary error. stats.codes is passed as the set's
        // toString text, for example "[2, 5]".
        GrouperOutput output = new GrouperOutput(
            this.name,
            this.title,
            this.members,
            this.level,
            this.stats.code,
            this.stats.codes.toString(),
            this.info,
            this.note,
            this.errors.isEmpty() ? null : (ErrorCode)this.errors.iterator().next(),
            this.errors
        );
        for (Iterator i = this.mfzNames.iterator(); i.hasNext(); ) {
            String mfzName = (String)i.next();
            output.addMfz(mfzName);
        }
        for (Iterator i = this.operators.mfzo.iterator(); i.hasNext(); ) {
            String mfzo = (String)i.next();
            output.addMfzo(mfzo);
        }
        // TreeMap sorts the mfzo keys, so operator groups reach the output in key order, unlike
        // the first-seen order of OperatorSet.toString. Entries within each key keep their order
        // in points.
        Map opps = new TreeMap();
        for (Iterator i = this.operators.points.iterator(); i.hasNext(); ) {
            ScoreEntry p = (ScoreEntry)i.next();
            if (!opps.containsKey(p.mfzo))
                opps.put(p.mfzo, new ArrayList());
            ((List)opps.get(p.mfzo)).add(new LgPunkt(p.lg, p.weight));
        }
        for (Iterator i = opps.keySet().iterator(); i.hasNext(); ) {
            String mfzo = (String)i.next();
            output.addMfzOperateur(mfzo, (LgPunkt[])((List)opps.get(mfzo)).toArray(new LgPunkt[]{}));
        }
        for (Iterator i = this.queries.iterator(); i.hasNext(); ) {
            String query = (String)i.next();
            output.addQuer(query);
        }
        return output;
    }
}
