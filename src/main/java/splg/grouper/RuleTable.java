/*
 * Maps two flags and a pair of lg indexes to two scores by scanning a fixed list of GroupRule
 * entries. The lookup methods turn string indexes into ints, with a null or blank index becoming
 * 9. The find methods return the score of the first rule whose matches accepts the inputs. Each
 * score comes from its own scan, so first and second belong to the same rule only because both
 * scans see the same list and inputs.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuleTable {
    /**
     * Filled only in the constructor and never exposed, so every lookup on an instance sees the
     * same rules.
     */
    private List rules = new ArrayList();
    public RuleTable() {
        // Rules are searched in this order; the first matching rule wins.
        this.rules.add(new GroupRule(false, false, 1, 0, 0, 0));
        this.rules.add(new GroupRule(false, false, 2, 0, 0, 0));
        this.rules.add(new GroupRule(false, false, 3, 0, 0, 0));
        this.rules.add(new GroupRule(false, false, 4, 0, 0, 0));
        this.rules.add(new GroupRule(false, false, 9, 0, 0, 0));
        this.rules.add(new GroupRule(true, false, 1, 0, 1, 0));
        this.rules.add(new GroupRule(true, false, 2, 0, 0, 0));
        this.rules.add(new GroupRule(true, false, 3, 0, 1, 0));
        this.rules.add(new GroupRule(true, false, 4, 0, 1, 0));
        this.rules.add(new GroupRule(true, false, 9, 0, 0, 0));
        // An earlier rule shadows any later rule that matches the same inputs. Inserting or
        // reordering entries can change the result for inputs that already matched.
        this.rules.add(new GroupRule(false, false, 1, 3, 0, 0));
        this.rules.add(new GroupRule(false, false, 1, 4, 0, 0));
        this.rules.add(new GroupRule(false, false, 2, 3, 0, 0));
        this.rules.add(new GroupRule(false, false, 3, 2, 0, 0));
        this.rules.add(new GroupRule(false, false, 2, 4, 0, 0));
        this.rules.add(new GroupRule(false, true, 1, 3, 0, 1));
        this.rules.add(new GroupRule(false, true, 1, 4, 0, 1));
        this.rules.add(new GroupRule(false, true, 2, 3, 1, 1));
        this.rules.add(new GroupRule(true, false, 3, 2, 1, 1));
        this.rules.add(new GroupRule(false, true, 2, 4, 0, 0));
        this.rules.add(new GroupRule(true, false, 1, 3, 1, 0));
        this.rules.add(new GroupRule(true, false, 1, 4, 1, 0));
        this.rules.add(new GroupRule(true, false, 2, 3, 0, 0));
        this.rules.add(new GroupRule(false, true, 3, 2, 0, 0));
        this.rules.add(new GroupRule(true, false, 2, 4, 0, 0));
        this.rules.add(new GroupRule(true, true, 1, 3, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 1, 4, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 2, 3, 0, 1));
        this.rules.add(new GroupRule(true, true, 3, 2, 1, 0));
        this.rules.add(new GroupRule(true, true, 2, 4, 0, 0));
        this.rules.add(new GroupRule(false, false, 1, 1, 0, 0));
        this.rules.add(new GroupRule(false, false, 1, 2, 0, 0));
        this.rules.add(new GroupRule(false, false, 2, 2, 0, 0));
        this.rules.add(new GroupRule(false, true, 1, 1, 0, 1));
        this.rules.add(new GroupRule(false, true, 1, 2, 0, 0));
        this.rules.add(new GroupRule(false, true, 2, 2, 0, 0));
        this.rules.add(new GroupRule(true, false, 1, 1, 1, 0));
        this.rules.add(new GroupRule(true, false, 1, 2, 1, 0));
        this.rules.add(new GroupRule(true, false, 2, 2, 0, 0));
        this.rules.add(new GroupRule(true, true, 1, 1, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 1, 2, 1, 0));
        this.rules.add(new GroupRule(true, true, 2, 2, 0, 0));
        // 3/4/9 + 3/4/9
        this.rules.add(new GroupRule(false, false, 3, 3, 0, 0));
        this.rules.add(new GroupRule(false, false, 3, 4, 0, 0));
        this.rules.add(new GroupRule(false, false, 4, 4, 0, 0));
        this.rules.add(new GroupRule(false, false, 9, 9, 0, 0));
        this.rules.add(new GroupRule(false, true, 3, 3, 0, 0));
        this.rules.add(new GroupRule(false, true, 3, 4, 0, 1));
        this.rules.add(new GroupRule(false, true, 4, 4, 0, 1));
        this.rules.add(new GroupRule(false, true, 9, 9, 0, 0));
        this.rules.add(new GroupRule(true, false, 3, 3, 1, 0));
        this.rules.add(new GroupRule(true, false, 3, 4, 1, 0));
        this.rules.add(new GroupRule(true, false, 4, 4, 1, 0));
        this.rules.add(new GroupRule(true, false, 9, 9, 0, 0));
        this.rules.add(new GroupRule(true, true, 3, 3, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 3, 4, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 4, 4, 0.5, 0.5));
        this.rules.add(new GroupRule(true, true, 9, 9, 0, 0));
        this.rules.add(new GroupRule(false, false, 1, 9, 0, 0));
        this.rules.add(new GroupRule(false, false, 2, 9, 0, 0));
        this.rules.add(new GroupRule(false, false, 3, 9, 0, 0));
        this.rules.add(new GroupRule(false, false, 4, 9, 0, 0));
        this.rules.add(new GroupRule(false, true, 1, 9, 0, 0));
        this.rules.add(new GroupRule(false, true, 2, 9, 0, 0));
        this.rules.add(new GroupRule(false, true, 3, 9, 0, 0));
        this.rules.add(new GroupRule(false, true, 4, 9, 0, 0));
        this.rules.add(new GroupRule(true, false, 1, 9, 1, 0));
        this.rules.add(new GroupRule(true, false, 2, 9, 0, 0));
        this.rules.add(new GroupRule(true, false, 3, 9, 1, 0));
        this.rules.add(new GroupRule(true, false, 4, 9, 1, 0));
        this.rules.add(new GroupRule(true, true, 1, 9, 1, 0));
        this.rules.add(new GroupRule(true, true, 2, 9, 0, 0));
        this.rules.add(new GroupRule(true, true, 3, 9, 1, 0));
        this.rules.add(new GroupRule(true, true, 4, 9, 1, 0));
    }
    /**
     * For example, lookupFirst(false, true, "2", null) parses to lg1 2 and lg2 9 and returns
     * findFirst(false, true, 2, 9).
     */
    public double lookupFirst(boolean question_mark, boolean horizontal_line, String lg1, String lg2) {
        int lg1_ = parseIndex(lg1);
        int lg2_ = parseIndex(lg2);
        return this.findFirst(question_mark, horizontal_line, lg1_, lg2_);
    }
    /**
     * This uses the same parsing as lookupFirst, so both read their scores from the same rule for
     * the same arguments.
     */
    public double lookupSecond(boolean question_mark, boolean horizontal_line, String lg1, String lg2) {
        int lg1_ = parseIndex(lg1);
        int lg2_ = parseIndex(lg2);
        return this.findSecond(question_mark, horizontal_line, lg1_, lg2_);
    }
    /**
     * The scan is linear over the whole list. A result of 0 when nothing matches cannot be told
     * apart from a matching rule whose score is 0.
     */
    public double findFirst(boolean question_mark, boolean horizontal_line, int lg1, int lg2) {
        Iterator i = this.rules.iterator();
        while (i.hasNext()) {
            GroupRule rule = (GroupRule)i.next();
            if (rule.matches(question_mark, horizontal_line, lg1, lg2))
                return rule.firstScore;
        }
        return 0;
    }
    /**
     * This mirrors findFirst but returns the second score. It also returns 0 when no rule matches.
     */
    public double findSecond(boolean question_mark, boolean horizontal_line, int lg1, int lg2) {
        Iterator i = this.rules.iterator();
        while (i.hasNext()) {
            GroupRule rule = (GroupRule)i.next();
            if (rule.matches(question_mark, horizontal_line, lg1, lg2))
                return rule.secondScore;
        }
        return 0;
    }
    /**
     * Only this blank check trims. Text such as " 3" or "x" reaches Integer.parseInt unchanged and
     * throws NumberFormatException. Numbers absent from the table, such as "7", parse without
     * error and go to the rules as they are.
     */
    private int parseIndex(String s) {
        if (s == null || s.trim().isEmpty())
            return 9;
        else
            return Integer.parseInt(s);
    }
}
