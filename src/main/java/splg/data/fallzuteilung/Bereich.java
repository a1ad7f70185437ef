package splg.data.fallzuteilung;

/**
 * Versorgungsbereich eines Grouper-Laufs; das Fenster zeigt den Namen an.
 */
public enum Bereich {
	Akutsomatik,
	Rehabilitation,
	Psychiatrie
}
