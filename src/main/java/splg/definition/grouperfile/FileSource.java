/*
 * Abstracts a catalog source that lists file names and returns a file's lines. open picks
 * GrouperDefinitionFile for a regular file and DirectoryFileSource otherwise, and it calls load
 * before returning.
 */
package splg.definition.grouperfile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface FileSource extends AutoCloseable {

    static FileSource open(File file) throws IOException {
        if (file.isFile()) {
            FileSource s = new GrouperDefinitionFile();
            s.load(file);
            return s;
        } else {
            FileSource s = new DirectoryFileSource();
            s.load(file);
            return s;
        }
    }

    void load(File file) throws IOException;

    List readLines(String name);

    Set fileNames();

    /**
     * Narrows AutoCloseable to IOException, so try-with-resources callers handle only that.
     */
    @Override
    void close() throws IOException;
}
