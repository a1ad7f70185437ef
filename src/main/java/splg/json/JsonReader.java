/*
 * Splits JSON text from a character stream into string tokens, one per call, with a stack of
 * pushed-back tokens for lookahead. nextToken first returns a pending token if there is one.
 * Otherwise it runs a small state machine: strings keep their quotes and have escapes resolved,
 * numbers and bare lowercase words run until a character that cannot continue them, and each
 * structural character is a token of its own. expect consumes one token and throws unless it
 * equals the given text.
 */
package splg.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class JsonReader {

    private PushbackReader reader;
    /**
     * Used as a stack: the token pushed back last is returned first.
     */
    private List pending = new ArrayList();

    public JsonReader(Reader reader) {
        // One character of pushback is enough, since a number or word only ever unreads the single
        // character that ended it.
        this.reader = new PushbackReader(reader, 1);
    }

    public void pushBack(String token) {
        this.pending.add(token);
    }

    public String nextToken() throws IOException {
        if (!pending.isEmpty()) {
            return (String) pending.remove(pending.size() - 1);
        }

        // 0 waits for a token, 1 is inside a string, 2 inside a number, 3 inside a bare word such
        // as true, and 4 follows a backslash in a string; -1 marks the token complete.
        int state = 0;
        StringBuilder sb = new StringBuilder();
        int i = reader.read();
        while (i != -1) {
            char c = (char) i;
            switch (state) {
                case 0:
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                        break; // ignore
                    }
                    if (c == '"') {
                        state = 1;
                        sb.append(c);
                        break;
                    }
                    if (Character.isDigit(c) || c == '+' || c == '-') {
                        state = 2;
                        sb.append(c);
                        break;
                    }
                    // A structural character is a complete token by itself and ends the scan at
                    // once.
                    if (c == ':' || c == ',' 
                            || c == '{' || c == '}'
                            || c == '[' || c == ']') {
                        // this is a structural character
                        sb.append(c);
                        state = -1;
                        break;
                    }
                    // Any other character starts a word that keeps only lowercase letters, so
                    // "null," yields null and leaves the comma.
                    state = 3; // rest
                    sb.append(c);
                    break;

                case 1: // string
                    if (c == '\\') {
                        state = 4;
                        break;
                    }
                    if (c == '"') {
                        sb.append(c);
                        // this is the end of string
                        state = -1;
                        break;
                    }
                    // normal string character
                    sb.append(c);
                    break;

                case 2: // number
                    if (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                        sb.append(c);
                        break;
                    }
                    state = -1;
                    // The character that ended the number, such as ',' after 12, is put back so
                    // the next call returns it.
                    reader.unread(i);
                    break;
                    
                case 3: // rest
                    if ('a' <= c && c <= 'z') {
                        sb.append(c);
                        break;
                    }
                    state = -1;
                    reader.unread(i);
                    break;

                case 4: // escaped character in string
                    if (c == '\\') {
                        sb.append(c);
                    } else if (c == '"') {
                        sb.append('"');
                    } else if (c == 'b') {
                        sb.append('\b');
                    } else if (c == 'f') {
                        sb.append('\f');
                    } else if (c == 'n') {
                        sb.append('\n');
                    } else if (c == 'r') {
                        sb.append('\r');
                    } else if (c == 't') {
                        sb.append('\t');
                    } else if (c == 'u') {
                        int d1 = reader.read();
                        if (d1 != -1) {
                            char c1 = (char) d1;
                            int d2 = reader.read();
                            if (d2 != -1) {
                                char c2 = (char) d2;
                                int d3 = reader.read();
                                if (d3 != -1) {
                                    char c3 = (char) d3;
                                    int d4 = reader.read();
                                    if (d4 != -1) {
                                        char c4 = (char) d4;
                                        char hex = (char) Integer.parseInt("" + c1 + c2 + c3 + c4,16);
                                        sb.append(hex);
                                    }
                                }
                            }
                        }
                    } else {
                        // Unrecognised escapes keep the backslash and the character as written.
                        sb.append("\\").append(c);
                    }
                    state = 1;
                    break;
            }

            if (state == -1) {
                break;
            }
            i = reader.read();
        }

        // With nothing gathered at end of input, null is returned; a string cut off by end of
        // input comes back without its closing quote.
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    public void expect(String what) throws IOException {
        String token = nextToken();
        if (!what.equals(token)) {
            throw new RuntimeException("Expected " + what + " but got " + token);
        }
    }
}
