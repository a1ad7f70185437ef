/*
 * Mutable holder of rang, code, seitigkeit and zusatz; the last two start as empty strings.
 */
package splg.data.falldaten;

public class FalldatenDiagnose{
	public int rang;
	public String code;
	public String seitigkeit = "";
	public String zusatz = "";
}
