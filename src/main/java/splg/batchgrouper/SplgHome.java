package splg.batchgrouper;

import java.io.File;

public class SplgHome {
	
	/**
	 * Liefert das Home-Verzeichnis.
	 * 
	 * Zur Bestimmung wird der Systemparameter SPLG_HOME (System.getProperty) bzw. die Umgebungsvariable SPLG_HOME (System.getenv) ausgelesen.
	 * 
	 * Falls beide nicht definiert sind, wird . zurückgegeben.
	 * 
	 * @return Home-Verzeichnis
	 */
	public static File getHome() {
		// The system property takes precedence over the environment variable of the same name.
		String home = System.getProperty("SPLG_HOME");
		if(home==null) home = System.getenv("SPLG_HOME");
		if(home==null) home = ".";
		return new File(home);
	}
}
