/*
 * append writes a whole line and append_ writes text without a line end. AutoCloseable allows
 * try-with-resources.
 */
package splg.logoutput;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public interface Output extends AutoCloseable {
    void append(String data) throws FileNotFoundException, UnsupportedEncodingException;
    void append_(String text) throws FileNotFoundException, UnsupportedEncodingException;
}
