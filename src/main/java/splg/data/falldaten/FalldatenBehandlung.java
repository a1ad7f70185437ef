/*
 * Holds one treatment of a case. rang and code are matched against operation entries. op1/rolle1
 * receive roles 1 and 2, op2/rolle2 receive other roles, and opstat becomes 40 when an occupied
 * slot is hit again.
 */
package splg.data.falldaten;

public class FalldatenBehandlung{
	public int rang;
	public String code;
	public String seitigkeit = "";
	public String ambExt = "";
	public String beginn = "";

	public String op1 = "";
	public String rolle1;
	public String op2 = "";
	public String rolle2;
	public int opstat = 0;
}
