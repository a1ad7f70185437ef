/*
 * Collects implication declarations from a base file and a user file and serves them to
 * CourseCatalog. Each declaration reads KIND key IMPLIES value, where KIND is TITLE or GLN. Each
 * one adds its value to the list for its key in the matching map.
 */
package splg.credit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the implied requirements for a course or requirement.
 *
 */
public class ImplicationDeclarations {

    private Map<String, List<String>> titleImplies = new HashMap<String, List<String>>();
    private Map<String, List<String>> glnImplies = new HashMap<String, List<String>>();

    public ImplicationDeclarations() {
    }

    /**
     * Both files add to the same maps, so user declarations extend the base ones rather than
     * replace them. A null or missing file is skipped.
     */
    public ImplicationDeclarations(File f, File userFile) throws IOException {
        loadFile(f);
        loadFile(userFile);
    }

    private void loadFile(File f) throws IOException {
        if (f == null || !f.exists())
            return;

        try (Reader rd = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
            parseDeclarations(rd);
        }
    }

    private void parseDeclarations(Reader rd) throws IOException {
        Tokenizer tokenizer = new Tokenizer(rd);
        String item = tokenizer.next();
        while (item != null) {
            // The kind keyword is matched ignoring case, and a repeated key keeps every value in
            // file order.
            if (item.equalsIgnoreCase("TITLE")) {
                String key = tokenizer.next();
                tokenizer.expect("IMPLIES");
                String value = tokenizer.next();
                if (!titleImplies.containsKey(key))
                    titleImplies.put(key, new ArrayList<String>());
                titleImplies.get(key).add(value);
            } else if (item.equalsIgnoreCase("GLN")) {
                String key = tokenizer.next();
                tokenizer.expect("IMPLIES");
                String value = tokenizer.next();
                if (!glnImplies.containsKey(key))
                    glnImplies.put(key, new ArrayList<String>());
                glnImplies.get(key).add(value);
            } else {
                // Any other word aborts loading with an unchecked exception.
                throw new RuntimeException("Unknown declaration " + item);
            }
            item = tokenizer.next();
        }
    }

    public List<String> getTitleImplies(String title) {
        if (!titleImplies.containsKey(title))
            return Collections.emptyList();
        // Returns the stored list itself, and an immutable empty list for unknown keys.
        return titleImplies.get(title);
    }

    public List<String> getGlnImplies(String gln) {
        if (!glnImplies.containsKey(gln))
            return Collections.emptyList();
        return glnImplies.get(gln);
    }

}
