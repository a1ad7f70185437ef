/*
 * Reads and writes a text file of named entries, each a title line followed by its lines. load
 * checks the header "GROUPER:DEF:<name>[:options]", undoes the chunked, gzip and AES encoding when
 * the options ask for it, and fills a sorted map from title to line list. readLines and fileNames
 * answer from that map. close writes the map back in the same format, with the same header layout
 * and encoding, but only when dirty is set.
 */
package splg.definition.grouperfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import splg.util.AesCipher;
import splg.util.Chunks;
import splg.util.Gzip;

public class GrouperDefinitionFile implements FileSource {

    /**
     * close writes only while this is true; load resets it to false.
     */
    private boolean dirty;
    private File file;
    private String groupName;
    private boolean encrypted;
    private boolean compressed;
    /**
     * TreeMap from title to List of lines, so fileNames and close both go through titles in sorted
     * order.
     */
    private Map entries;

    public GrouperDefinitionFile() {
        entries = new TreeMap();
    }

    @Override
    public void load(File file) throws IOException {
        this.dirty = false;

        try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = bf.readLine();
            // An empty file gives a null first line and fails the same way as a wrong header.
            if (line == null || !line.startsWith("GROUPER:DEF:")) {
                throw new IllegalStateException(file + " does not contain grouper definitions");
            }
            // Example: "GROUPER:DEF:abc:ENC:COMPRESS" splits into [GROUPER, DEF, abc, ENC,
            // COMPRESS], so groupName is "abc" and options is [ENC, COMPRESS]. With no options,
            // subList(3, 3) is empty. Option order does not matter because only contains is used.
            String[] header = line.split(":");
            groupName = header[2];
            List<String> options = new ArrayList<>(Arrays.asList(header).subList(3, header.length));
            List<String> lines = new ArrayList<>();
            line = bf.readLine();
            while (line != null) {
                // Lines are trimmed, so leading spaces in stored entry lines are lost; blank lines
                // are kept.
                lines.add(line.trim());
                line = bf.readLine();
            }

            // An encoded body was written as several chunk lines, so they are joined back into one
            // string before decoding, in the reverse order of close(). The decoded text is then
            // split on CRLF.
            if (options.contains("ENC") || options.contains("COMPRESS")) {
                String joined = Chunks.concat(lines);
                if (options.contains("COMPRESS")) {
                    joined = Gzip.decompress(joined);
                }
                if (options.contains("ENC")) {
                    joined = AesCipher.decrypt(joined);
                }
                lines.clear();
                // String.split drops trailing empty strings, so a trailing CRLF in the decoded
                // text adds no empty line.
                Collections.addAll(lines, joined.split("\r\n"));
            }

            // Each entry is a title line followed by its lines up to a dashed separator
            String title;
            List<String> entrylines;
            Iterator<String> iterator = lines.iterator();
            // Trace: lines [A, x, y, ----------, B, z] give A→[x, y] and B→[z]. The last entry may
            // end without a separator. A title that appears again replaces the earlier entry.
            while (iterator.hasNext()) {
                title = iterator.next();
                entrylines = new ArrayList<>();
                while (iterator.hasNext()) {
                    line = iterator.next();
                    if (line.startsWith("----------")) {
                        break;
                    }
                    entrylines.add(line);
                }
                entries.put(title, entrylines);
            }
        }
    }

    @Override
    public List readLines(String title) {
        // Returns null for an unknown title; otherwise returns the list held in the map itself.
        return (List)entries.get(title);
    }

    @Override
    public Set fileNames() {
        // The key set is a live view backed by the map.
        return entries.keySet();
    }

    @Override
    public void close() throws IOException {
        if (!dirty) {
            return;
        }

        List<String> lines = new ArrayList<>();
        Iterator iterator = entries.keySet().iterator();

        // Writes each entry as title, its lines, then a 45-dash line. load only needs a line that
        // starts with ten dashes.
        while(iterator.hasNext()) {
            String title = (String)iterator.next();
            lines.add(title);
            lines.addAll((List)entries.get(title));
            lines.add("---------------------------------------------");
        }

        // Encrypts before compressing, so load must decompress before decrypting.
        String joinedLines = String.join("\r\n", lines);
        if (encrypted) {
            joinedLines = AesCipher.encrypt(joinedLines);
        }

        if (compressed) {
            joinedLines = Gzip.compress(joinedLines);
        }

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // The header names ENC before COMPRESS; load reads the options by contains, so either
            // order parses.
            writer.write("GROUPER:DEF:" + groupName + (encrypted ? ":ENC" : "") + (compressed ? ":COMPRESS" : "") + "\r\n");
            if (encrypted || compressed) {
                // The encoded body goes through Chunks.split with 70, and each piece is written as
                // its own CRLF-ended line. load trims these lines and joins them again with
                // Chunks.concat.
                iterator = Chunks.split(joinedLines, 70).iterator();
                while(iterator.hasNext()) {
                    String s = (String)iterator.next();
                    writer.write(s);
                    writer.write("\r\n");
                }
            } else {
                // The plain body is written with no trailing CRLF, so the last line in the file is
                // the separator.
                writer.write(joinedLines);
            }
        }
    }

}
