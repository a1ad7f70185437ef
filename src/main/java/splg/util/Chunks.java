/*
 * Cuts a string into pieces of a fixed number of chars and glues such pieces back together, so
 * concat undoes split.
 */
package splg.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Chunks {
    public static List<String> split(String input, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        int i = 0;
        try (Reader r = new StringReader(input)) {
            StringBuilder currentChunk = new StringBuilder();
            int c = r.read();
            while (c != -1) {
                currentChunk.append((char) c);
                i++;
                c = r.read();
                // The piece is closed each time the count of chars read reaches a multiple of
                // chunkSize, which must be positive since zero makes the modulo throw; abcdefg
                // with size 3 gives abc, def and g.
                if (i % chunkSize == 0) {
                    chunks.add(currentChunk.toString());
                    currentChunk = new StringBuilder();
                }
            }
            // Keeps the shorter last piece; an empty input yields an empty list.
            if (currentChunk.length() > 0) {
                chunks.add(currentChunk.toString());
            }
        } catch (IOException e) {
        }
        return chunks;
    }

    public static String concat(List<String> chunks) {
        StringBuilder decompressed = new StringBuilder();
        for (String s : chunks) {
            decompressed.append(s);
        }
        return decompressed.toString();
    }
}
