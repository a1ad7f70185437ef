/*
 * Reads all lines from a reader and splits each one at commas with CsvLine, returning one field
 * list per line.
 */
package splg.util.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
    public static List<List<String>> readLines(Reader reader) throws IOException {
        List<List<String>> allLinePartList = new ArrayList<>();
        String line;
        // Closing the BufferedReader also closes the given reader; each line is parsed on its own,
        // so a quoted field cannot span lines.
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            while ((line = bufferedReader.readLine()) != null) {
                List<String> linePartList = CsvLine.parseLine(line);
                allLinePartList.add(linePartList);
            }
        }
        return allLinePartList;
    }
}
