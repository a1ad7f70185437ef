/*
 * Scores a pair of flags by scanning four CombineRule entries in order. It returns the first or
 * second score of the first rule whose matches accepts them, or 0 if none does. It works like
 * RuleTable without the lg indexes.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScoreTable {
    private List rules = new ArrayList();
    public ScoreTable() {
        this.rules.add(new CombineRule(false, false, 0, 0));
        this.rules.add(new CombineRule(true, false, 1, 0));
        this.rules.add(new CombineRule(false, true, 0, 1));
        this.rules.add(new CombineRule(true, true, 0.5, 0.5));
    }
    public double getFirst(boolean question_mark, boolean horizontal_line) {
        Iterator i = this.rules.iterator();
        while (i.hasNext()) {
            CombineRule rule = (CombineRule)i.next();
            if (rule.matches(question_mark, horizontal_line))
                return rule.firstScore;
        }
        return 0;
    }
    public double getSecond(boolean question_mark, boolean horizontal_line) {
        Iterator i = this.rules.iterator();
        while (i.hasNext()) {
            CombineRule rule = (CombineRule)i.next();
            if (rule.matches(question_mark, horizontal_line))
                return rule.secondScore;
        }
        return 0;
    }
}
