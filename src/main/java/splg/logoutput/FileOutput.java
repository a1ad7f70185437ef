/*
 * Writes log text to a file in a named encoding, opening the file on the first append or append_
 * call.
 */
package splg.logoutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class FileOutput implements Output {
    private File file;
    private String encoding;
    private PrintWriter out;
    public FileOutput(File file, String encoding) {
        this.file = file;
        this.encoding = encoding;
        this.out = null;
    }
    @Override
    public void append(String line) throws FileNotFoundException, UnsupportedEncodingException {
        // Missing parent directories are created first. If that fails, FileOutputStream throws
        // FileNotFoundException. Opening truncates an existing file, and an unknown encoding name
        // fails here rather than in the constructor.
        if (this.out == null) {
            if (this.file.getParentFile() != null && !this.file.getParentFile().exists())
                this.file.getParentFile().mkdirs();
            this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this.file), this.encoding));
        }
        this.out.println(line);
    }
    @Override
    public void append_(String text) throws FileNotFoundException, UnsupportedEncodingException {
        if (this.out == null) {
            if (this.file.getParentFile() != null && !this.file.getParentFile().exists())
                this.file.getParentFile().mkdirs();
            this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this.file), this.encoding));
        }
        this.out.print(text);
    }
    @Override
    public void close() {
        // If nothing was ever written, no file exists and there is nothing to release.
        if (this.out != null)
            this.out.close();
    }
}
