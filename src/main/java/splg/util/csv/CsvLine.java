/*
 * Splits one line of delimited text into fields, honouring double quotes so that a separator
 * inside quotes stays part of the field.
 */
package splg.util.csv;

import java.util.ArrayList;
import java.util.List;

public class CsvLine {
    public static List<String> parseLine(final String line) {
        return parseLine(line, ',');
    }

    public static List<String> parseLine(final String line, char separator) {
        List<String> linePartList = new ArrayList<>();
        StringBuilder partBuilder = new StringBuilder();
        // 0: outside quotes, 1: inside quotes
        int state = 0;
        // Scans each char with a two-state machine: a,"b,c","x""y" gives a, b,c and x"y, an empty
        // line gives one empty field, and a trailing separator gives an empty last field.
        for (int charCursor = 0; charCursor < line.length(); ++charCursor) {
            char lineChar = line.charAt(charCursor);
            if (lineChar == separator && state == 0) {
                linePartList.add(partBuilder.toString());
                partBuilder = new StringBuilder();
            } else if (lineChar == '"' && state == 0) {
                // A quote right after a closing quote is an escaped quote.
                if (charCursor > 0 && line.charAt(charCursor - 1) == '"') {
                    partBuilder.append('"');
                }
                // Text gathered before an opening quote is trimmed, so spaces before it are
                // dropped, while text after a closing quote is kept as is.
                partBuilder = new StringBuilder(partBuilder.toString().trim());
                state = 1;
            } else if (state == 0 || lineChar == '"') {
                if (state != 0 && lineChar == '"') {
                    state = 0;
                } else {
                    partBuilder.append(lineChar);
                }
            } else {
                partBuilder.append(lineChar);
            }
        }
        // The last field has no separator after it, so it is added here.
        linePartList.add(partBuilder.toString());
        return linePartList;
    }
}
