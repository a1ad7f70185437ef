package splg.batchgrouper;

import splg.data.falldaten.Falldaten;

/**
 * Listener, der bei jedem Fall aufgerufen wird
 *
 */
public interface FallListener {
	
	/**
	 * Wird bei jedem Fall aufgerufen
	 * 
	 * @param fall
	 */
	public void fall(Falldaten fall);
	
}
