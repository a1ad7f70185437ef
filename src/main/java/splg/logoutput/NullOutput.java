/*
 * Accepts every call, discards the text and keeps no state.
 */
package splg.logoutput;

public class NullOutput implements Output {
    @Override
    public void append(String data) {
    }
    @Override
    public void append_(String text) {
    }
    @Override
    public void close() {
    }
}
