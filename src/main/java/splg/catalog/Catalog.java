package splg.catalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import splg.definition.catalogs.CatalogType;

/**
 * Code catalogue of a definition directory, one code a line:
 * TYPE;CODE;FULLCODE;CODABLE;NNB;CHILD;AVS;TEXT;LGS with the LG codes comma-separated. A first
 * line starting with "TYPE;" is a header. A null or missing file gives an empty catalogue.
 */
public class Catalog {

    private Map entries = new HashMap(); // type_code -> CatalogEntry

    public Catalog(File file) throws IOException {
        if (file == null || !file.exists())
            return;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                if (!line.trim().isEmpty() && !line.startsWith("TYPE;")) {
                    String[] parts = line.split(";", -1);
                    CatalogEntry entry = new CatalogEntry(parts);
                    entries.put(parts[0] + "_" + parts[1], entry);
                }
                line = reader.readLine();
            }
        }
    }

    /**
     * Returns null for a code the catalogue does not hold.
     */
    public CatalogEntry getEntry(CatalogType type, String code) {
        return (CatalogEntry) entries.get(type + "_" + code);
    }
}
