/*
 * Keeps log lines in memory. Text from append_ waits in a buffer and is prefixed to the next
 * append, so append_("a") followed by append("b") stores the single line "ab".
 */
package splg.logoutput;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListOutput implements Output {
    private List lines = new ArrayList();
    private String buffer = "";
    @Override
    public void append(String data) {
        if (!this.buffer.isEmpty()) {
            data = this.buffer + data;
            this.buffer = "";
        }
        this.lines.add(data);
    }
    @Override
    public void append_(String text) {
        this.buffer += text;
    }
    @Override
    public void close() {
    }
    /**
     * Returns the live list, so later appends and clear show through it.
     */
    public List getOutput() {
        return this.lines;
    }
    public String getOutputAsString() {
        StringBuilder output = new StringBuilder();
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            String line = (String)i.next();
            // Each line, the last one included, ends with CRLF.
            output.append(line).append("\r\n");
        }
        return output.toString();
    }
    public void clear() {
        this.lines.clear();
    }
}
