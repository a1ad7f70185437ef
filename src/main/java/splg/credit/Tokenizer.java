/*
 * Reads the whole input once in the constructor and turns it into a list of tokens with a small
 * character state machine. Callers then consume the list in order through next and expect, which
 * share one cursor, or walk all of it again through iterator. Comments and whitespace produce no
 * tokens, and each comma is a token of its own.
 */
package splg.credit;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the input into words, quoted strings and commas. A '#' starts a
 * comment that runs to the end of the line.
 */
public class Tokenizer implements Iterable<String> {
    /**
     * Index of the next token that next will hand out; it only grows, so a token is consumed once
     * and never put back.
     */
    private int position = 0;
    /**
     * Filled completely by tokenize before any caller can read it: for a,'b c' # x, then a newline
     * and d, it holds a, the comma, b c and d.
     */
    private List<String> tokens = new ArrayList<>();

    public Tokenizer(Reader reader) throws IOException {
        tokenize(reader);
    }

    private void tokenize(Reader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        // 0: between tokens, 1: comment, 2: double-quoted, 3: single-quoted, 4: plain word
        int state = 0;
        // Characters are read one at a time until the reader reports end of input with -1; the
        // reader is not closed here.
        for (int i = reader.read(); i != -1; i = reader.read()) {
            char c = (char) i;
            switch (state) {
                case 0:
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                        // whitespace between tokens is skipped
                    } else if (c == ',') {
                        tokens.add(",");
                    } else if (c == '#') {
                        state = 1;
                    } else if (c == '"') {
                        state = 2;
                    } else if (c == '\'') {
                        state = 3;
                    } else {
                        // Any other character opens a plain word, so a word may hold letters,
                        // digits or symbols such as = or ;.
                        buffer.append(c);
                        state = 4;
                    }
                    break;
                case 1:
                    // The line break that ends a comment is consumed here, which loses nothing
                    // because it would be skipped as whitespace anyway.
                    if (c == '\n' || c == '\r') {
                        state = 0;
                    }
                    break;
                case 2:
                    if (c == '"') {
                        // The closing quote ends the token even if nothing came between the
                        // quotes, so a pair of quotes yields an empty string token; commas, # and
                        // the other quote kind inside are kept as text.
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 0;
                    } else {
                        buffer.append(c);
                    }
                    break;
                case 3:
                    if (c == '\'') {
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 0;
                    } else {
                        buffer.append(c);
                    }
                    break;
                case 4:
                    // A word ends at whitespace, a comma, a comment or a quote with no space
                    // needed, so abc'd' gives the two tokens abc and d.
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 0;
                    } else if (c == ',') {
                        tokens.add(buffer.toString());
                        tokens.add(",");
                        buffer = new StringBuilder();
                        state = 0;
                    } else if (c == '#') {
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 1;
                    } else if (c == '"') {
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 2;
                    } else if (c == '\'') {
                        tokens.add(buffer.toString());
                        buffer = new StringBuilder();
                        state = 3;
                    } else {
                        buffer.append(c);
                    }
                    break;
                default:
                    break;
            }
        }
        // At end of input an unfinished word or unterminated quoted string is still emitted if it
        // holds text; an unterminated empty quote adds nothing.
        if (buffer.length() > 0) {
            tokens.add(buffer.toString());
        }
    }

    public String next() {
        // Running out of tokens returns null instead of throwing, so callers must check for it.
        if (position == tokens.size()) {
            return null;
        }
        return tokens.get(position++);
    }

    public void expect(String token) {
        String current = next();
        // The token is consumed even when it does not match, and at end of input the message
        // reports null as the token found.
        if (!token.equals(current)) {
            throw new RuntimeException("Expected token " + token + " but got " + current);
        }
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates over every token from the first, independent of the cursor used by next and
        // expect.
        return tokens.iterator();
    }
}
