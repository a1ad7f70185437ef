/*
 * Holds one parsed line of the code catalogue as trimmed strings plus its list of LG codes;
 * Catalog builds one entry per data line and finds it again by type and code.
 */
package splg.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the code catalogue. Missing trailing fields are empty.
 */
public class CatalogEntry {

    private String code;
    private String fullCode;
    private String codable;
    private String nnb;
    private String child;
    private String avs;
    private String text;
    private List<String> splg = new ArrayList<>();

    /**
     * Index 0 holds the type, which only Catalog's lookup key uses, so the fields here start at 1.
     * The LG field is split on commas and blank pieces are dropped, so "URO1, ,BEW7.3" gives
     * [URO1, BEW7.3].
     */
    CatalogEntry(String[] parts) {
        code = field(parts, 1);
        fullCode = field(parts, 2);
        codable = field(parts, 3);
        nnb = field(parts, 4);
        child = field(parts, 5);
        avs = field(parts, 6);
        text = field(parts, 7);
        for (String lg : field(parts, 8).split(",")) {
            if (!lg.trim().isEmpty())
                splg.add(lg.trim());
        }
    }

    /**
     * An index past the end gives "" instead of throwing, so a short line still builds an entry.
     */
    private static String field(String[] parts, int index) {
        return parts.length > index ? parts[index].trim() : "";
    }

    /**
     * This is the length of the short code, not of the full code.
     */
    public int getLength() {
        return code.length();
    }

    public String getFullCode() {
        return fullCode;
    }

    public String getCodable() {
        return codable;
    }

    public String getText() {
        return text;
    }

    public String getNnb() {
        return nnb;
    }

    public String getChild() {
        return child;
    }

    public String getAvs() {
        return avs;
    }

    /**
     * The LG codes of the entry, in file order.
     */
    public List<String> getSplg() {
        return splg;
    }
}
