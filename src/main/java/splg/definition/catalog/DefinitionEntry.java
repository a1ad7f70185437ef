/*
 * Holds one CHOP, ICD or AD line of a rule: its flags, age limits, AD range and any changes or
 * notes text. toString renders it as an aligned text row.
 */
package splg.definition.catalog;

import splg.definition.catalogs.CatalogType;
import splg.util.CodeFormatter;

public class DefinitionEntry {

    public CatalogType catalogType;

    public String code;

    public boolean lowCost;
    public boolean mfzOperator;
    public boolean mfzHospital;
    public boolean noNb;

    public int minAge;
    public int maxAge;

    public String adCode = null;
    /**
     * Both bounds keep -1 until the loader fills them for AD entries.
     */
    public int adFrom = -1;
    /** exclusive */
    public int adTo = -1;

    public CatalogRule rule;

    public String changes;
    public String notes;

    @Override
    public String toString() {
        // Pads the type to four characters and the code column out to position 15, so rows line up
        // before the flag suffixes.
        StringBuilder sb = new StringBuilder();
        sb.append(catalogType);
        while (sb.length() < 4) {
            sb.append(' ');
        }
        sb.append(' ');
        switch (catalogType) {
            case CHOP:
                sb.append(CodeFormatter.formatChop(code));
                break;
            case ICD:
                sb.append(CodeFormatter.formatIcd(code));
                break;
            case AD:
                sb.append(code);
                break;
        }
        while (sb.length() < 15) {
            sb.append(' ');
        }

        if (mfzHospital) sb.append(" mfzs");
        if (mfzOperator) sb.append(" mfzo");
        if (lowCost) sb.append(" lc");
        if (noNb) sb.append(" nnb");

        return sb.toString();
    }
}
