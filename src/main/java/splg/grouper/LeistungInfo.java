/*
 * Plain mutable holder with no logic: a side, ambiguous and light flags, and two op/rolle pairs.
 */
package splg.grouper;

public class LeistungInfo {

    public String side;
    public boolean ambiguous;
    public boolean light;
    public String op1;
    public String rolle1;
    public String op2;
    public String rolle2;
}
