/*
 * Unchecked exception carrying only a message; DataFiles throws it for duplicate definition files.
 */
package splg.error;

@SuppressWarnings("serial")
public class SplgException extends RuntimeException {
	public SplgException(String message) {
		super(message);
	}
}
