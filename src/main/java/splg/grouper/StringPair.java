/*
 * Plain holder for two strings, both public and mutable.
 */
package splg.grouper;

public class StringPair {

	public String first;
	public String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
