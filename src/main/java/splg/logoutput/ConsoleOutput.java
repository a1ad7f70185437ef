/*
 * Sends log text to standard output. append_ flushes so text without a line end appears at once,
 * and close does nothing.
 */
package splg.logoutput;

public class ConsoleOutput implements Output {
    @Override
    public void append(String data) {
        System.out.println(data);
    }
    @Override
    public void append_(String text) {
        System.out.print(text);
        System.out.flush();
    }
    @Override
    public void close() {
    }
}
