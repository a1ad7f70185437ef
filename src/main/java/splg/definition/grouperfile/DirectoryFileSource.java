/*
 * Serves a directory's files from memory. load reads every regular file that FileLister lists as
 * UTF-8 lines into a map keyed by bare file name, and readLines and fileNames answer only from
 * that map.
 */
package splg.definition.grouperfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import splg.definition.properties.FileLister;

public class DirectoryFileSource implements FileSource {

    private boolean dirty;

    private File directory;
    private Map<String, List<String>> files = new TreeMap<>();

    @Override
    public void load(File dir) {

        dirty = false;

        // Entries that are not regular files are skipped. A read failure is rethrown unchecked and
        // names the file.
        for (File file : (List<File>) FileLister.listFiles(dir)) {
            if (!file.isFile()) {
                continue;
            }

            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException("Cannot read file " + file, e);
            }
            // Keyed by bare name, so a later file with the same name replaces an earlier one.
            files.put(file.getName(), lines);
        }
    }

    @Override
    public List readLines(String name) {
        // Returns null for a name that was not loaded.
        return files.get(name);
    }

    @Override
    public Set fileNames() {
        // A live view of the map keys, in sorted name order.
        return files.keySet();
    }

    @Override
    public void close() throws IOException {
        // Writes the cached lines back only while dirty is set; load clears the flag.
        if (dirty) {
            for (String name : files.keySet()) {
                Files.write(new File(directory, name).toPath(),
                        files.get(name), StandardCharsets.UTF_8);
            }
        }
    }
}
