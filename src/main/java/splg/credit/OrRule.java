/*
 * Accepts a list of entries for a year when at least one of its AndRule alternatives does. With no
 * alternatives it rejects everything.
 */
package splg.credit;

import java.util.ArrayList;
import java.util.List;

public class OrRule {

    private List<AndRule> alternatives = new ArrayList<AndRule>();

    public void addAlternative(List<String> keys) {
        // Each key list, parsed from one rule line, becomes one AndRule.
        AndRule s = new AndRule();
        for (String key : keys) {
            s.addKey(key);
        }
        alternatives.add(s);
    }

    public boolean matches(List<LgGroup> entries, int year) {
        for (AndRule rule : alternatives) {
            if (rule.matches(entries, year))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "RuleOr [" + alternatives + "]";
    }
}
