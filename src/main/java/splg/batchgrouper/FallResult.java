package splg.batchgrouper;

import splg.data.falldaten.Falldaten;
import splg.output.grouper.GrouperOutput;

/**
 * Das Ergebnis der Gruppierung eines Falls
 *
 */
public class FallResult {
	
	/**
	 * Der Fall
	 */
	public Falldaten fall;
	
	/**
	 * Ein erfolgreiches Resultat?
	 */
	public boolean success;

	/**
	 * Details zum Resultat
	 */
	public GrouperOutput output;

}
