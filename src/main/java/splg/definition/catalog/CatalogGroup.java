package splg.definition.catalog;

import java.util.Map;
import java.util.TreeMap;

/**
 * One service group of a category, with subgroups keyed by the third part of their file name.
 * minAge and maxAge stay -1, which means no age bound, unless the group file sets them.
 */
public class CatalogGroup {

    public CatalogCategory category;

    public String code;
    public int sortOrder;

    public String labelDe;
    public String labelFr;
    public String display;

    public int priority;
    public int mfzHospital;
    public int mfzOperator;

    public int minAge = -1;
    public int maxAge = -1;

    public boolean icdOnly;
    public boolean transverse;

    public String notesDe;
    public String notesFr;
    public int heightDe;
    public int heightFr;

    public Map<String, CatalogSubgroup> subgroups = new TreeMap<>();
}
