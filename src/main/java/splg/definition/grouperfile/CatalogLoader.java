/*
 * Builds a DefinitionCatalog from a source whose flat file names encode the tree: "3.txt" is a
 * category, "3_1.txt" a group, "3_1_1.txt" a subgroup and "3_1_1_a.txt" a rule.
 * loadCatalogVersioned opens the FileSource and reads "_config.txt". Each level then scans the
 * full name list for the children of its own code and calls the next loader, which sets the back
 * link to its parent. Category, group and subgroup files are parsed as properties and rule files
 * line by line; the catalog's group index is built last.
 */
package splg.definition.grouperfile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import splg.definition.catalog.CatalogCategory;
import splg.definition.catalog.CatalogGroup;
import splg.definition.catalog.CatalogRule;
import splg.definition.catalog.CatalogSubgroup;
import splg.definition.catalog.DefinitionCatalog;
import splg.definition.catalog.DefinitionEntry;
import splg.definition.catalogs.CatalogType;
import splg.definition.properties.PropertiesParser;

public class CatalogLoader {

    /**
     * The version is the text between the "def" prefix and the ".dat" suffix, both matched
     * case-insensitively, so "DEF12.dat" gives "12". Any other name throws.
     */
    public static DefinitionCatalog loadCatalog(File file) throws IOException {
        if (file.getName().toLowerCase().startsWith("def") && file.getName().toLowerCase().endsWith(".dat")) {
            String dataFileName = file.getName();
            String defVersion = dataFileName.substring("def".length(),
                    dataFileName.length() - ".dat".length());
            return loadCatalogVersioned(file, defVersion);
        } else {
            throw new RuntimeException("Cannot deduce defversion from filename " + file.getName());
        }
    }

    public static DefinitionCatalog loadCatalogVersioned(File file, String defVersion) throws IOException {
        // try-with-resources closes the source even when parsing throws.
        try (FileSource fs = FileSource.open(file)) {
            DefinitionCatalog catalog = new DefinitionCatalog();
            catalog.version = defVersion;

            // Only the two description keys are used, and both pass through unescape; other config
            // keys are ignored.
            Map config = PropertiesParser.parse(fs.readLines("_config.txt"));
            for (Map.Entry oConfigEntry : (Set<Map.Entry>) config.entrySet()) {
                switch ((String) oConfigEntry.getKey()) {
                    case "description-de":
                        catalog.descriptionDe = unescape((String) oConfigEntry.getValue());
                        break;

                    case "description-fr":
                        catalog.descriptionFr = unescape((String) oConfigEntry.getValue());
                        break;
                }
            }

            for (String catalogFileName : (Set<String>) fs.fileNames()) {
                // Every listed name is taken to end in ".txt", and its last four characters are
                // cut without a check. "_config.txt" splits into "" and "config", two parts, so it
                // is never taken as a category.
                String catalogNameOnly = catalogFileName.substring(0, catalogFileName.length() - ".txt".length());
                String[] catalogNameParts = catalogNameOnly.split("_");

                if (catalogNameParts.length == 1) {
                    // example: 3.txt
                    CatalogCategory category = loadCategory(fs, catalog, catalogNameParts[0]);
                    catalog.categories.put(category.code, category);
                } else {
                    continue;
                }
            }

            // Must come after all categories are added, since the index copies only the groups
            // present at this point.
            catalog.indexGroups();

            return catalog;
        }
    }

    private static CatalogCategory loadCategory(FileSource fs, DefinitionCatalog catalog, String categoryCode) {
        CatalogCategory catalogCategory = new CatalogCategory();
        catalogCategory.catalog = catalog;
        catalogCategory.code = categoryCode;

        // Unknown keys are ignored; a non-numeric "sort" value makes parseInt throw.
        Map categoryConfig = PropertiesParser.parse(fs.readLines(categoryCode + ".txt"));
        for (Map.Entry oConfigEntry : (Set<Map.Entry>) categoryConfig.entrySet()) {
            switch ((String) oConfigEntry.getKey()) {
                case "sort":
                    catalogCategory.sortOrder = Integer.parseInt((String) oConfigEntry.getValue());
                    break;

                case "label-de":
                    catalogCategory.labelDe = (String) oConfigEntry.getValue();
                    break;

                case "label-fr":
                    catalogCategory.labelFr = (String) oConfigEntry.getValue();
                    break;

                case "description-de":
                    catalogCategory.descriptionDe = unescape((String) oConfigEntry.getValue());
                    break;

                case "description-fr":
                    catalogCategory.descriptionFr = unescape((String) oConfigEntry.getValue());
                    break;
            }
        }

        for (String catalogFileName : (Set<String>) fs.fileNames()) {
            String catalogNameOnly = catalogFileName.substring(0, catalogFileName.length() - ".txt".length());
            String[] catalogNameParts = catalogNameOnly.split("_");

            // Only names with exactly two parts whose first part is this category's code are its
            // groups. So "3_1.txt" belongs to category 3, but "3_1_1.txt" and "4_1.txt" do not.
            if (catalogNameParts.length == 2 && catalogNameParts[0].equals(categoryCode)) {
                // example: 1_1.txt
                CatalogGroup group = loadGroup(fs, catalogCategory, catalogNameParts[1]);
                catalogCategory.groups.put(group.code, group);
            } else {
                continue;
            }
        }

        return catalogCategory;
    }

    private static CatalogGroup loadGroup(FileSource fs, CatalogCategory catalogCategory, String groupCode) {
        CatalogGroup catalogGroup = new CatalogGroup();
        catalogGroup.category = catalogCategory;
        catalogGroup.code = groupCode;

        // The group's own file name is rebuilt from the category code and the group code.
        Map groupConfig = PropertiesParser.parse(fs.readLines(catalogCategory.code + "_" + groupCode + ".txt"));
        for (Map.Entry oConfigEntry : (Set<Map.Entry>) groupConfig.entrySet()) {
            switch ((String) oConfigEntry.getKey()) {
                case "sort":
                    catalogGroup.sortOrder = Integer.parseInt((String) oConfigEntry.getValue());
                    break;

                case "label-de":
                    catalogGroup.labelDe = (String) oConfigEntry.getValue();
                    break;

                case "label-fr":
                    catalogGroup.labelFr = (String) oConfigEntry.getValue();
                    break;

                // "display" and "display-de" write the same field, as do "light" and "icd-only"
                // below. If both keys appear, the one the parsed map yields last wins.
                case "display":
                case "display-de":
                    catalogGroup.display = (String) oConfigEntry.getValue();
                    break;

                case "priority":
                    // Every numeric key here, the priority, MFZ, age and height values included,
                    // throws NumberFormatException on text that is not an integer.
                    catalogGroup.priority = Integer.parseInt((String) oConfigEntry.getValue());
                    break;

                case "mfz-spital":
                    catalogGroup.mfzHospital = Integer.parseInt(
                            (String) oConfigEntry.getValue());
                    break;

                case "mfz-operateur":
                    catalogGroup.mfzOperator = Integer.parseInt(
                            (String) oConfigEntry.getValue());
                    break;

                case "min-alter":
                    catalogGroup.minAge = (Integer.parseInt((String) oConfigEntry.getValue()));
                    break;
                case "max-alter":
                    catalogGroup.maxAge = (Integer.parseInt((String) oConfigEntry.getValue()));
                    break;

                case "light":
                case "icd-only":
                    // Boolean keys are true only for "true" in any letter case; every other value
                    // gives false.
                    catalogGroup.icdOnly = ((String) oConfigEntry.getValue()).equalsIgnoreCase("true");
                    break;

                case "quer":
                    catalogGroup.transverse = ((String) oConfigEntry.getValue()).equalsIgnoreCase("true");
                    break;

                case "notes-de":
                    catalogGroup.notesDe = unescape((String) oConfigEntry.getValue());
                    break;

                case "notes-fr":
                    catalogGroup.notesFr = unescape((String) oConfigEntry.getValue());
                    break;

                case "height-de":
                    catalogGroup.heightDe = Integer.parseInt(((String) oConfigEntry.getValue()));
                    break;

                case "height-fr":
                    catalogGroup.heightFr = Integer.parseInt(((String) oConfigEntry.getValue()));
                    break;
            }
        }

        for (String catalogFileName : (Set<String>) fs.fileNames()) {
            String catalogNameOnly = catalogFileName.substring(0, catalogFileName.length() - ".txt".length());
            String[] catalogNameParts = catalogNameOnly.split("_");

            // Subgroup files need exactly three parts, with the first two matching this category
            // and this group. The subgroup is stored under its name.
            if (catalogNameParts.length == 3
                    && catalogNameParts[0].equals(catalogCategory.code)
                    && catalogNameParts[1].equals(groupCode)) {
                // example: 1_1_1.txt
                CatalogSubgroup subgroup = loadSubgroup(fs, catalogGroup, catalogNameParts[2]);
                catalogGroup.subgroups.put(subgroup.name, subgroup);
            } else {
                continue;
            }
        }

        return catalogGroup;
    }

    private static CatalogSubgroup loadSubgroup(FileSource fs, CatalogGroup catalogGroup, String subgroupCode) {
        CatalogSubgroup catalogSubgroup = new CatalogSubgroup();
        catalogSubgroup.group = catalogGroup;
        catalogSubgroup.name = subgroupCode;
        // Set before the config is read, so a missing icd-only key means false.
        catalogSubgroup.icdOnly = false; // default

        Map subgroupConfig = PropertiesParser.parse(fs.readLines(catalogGroup.category.code + "_" + catalogGroup.code + "_" + subgroupCode + ".txt"));
        for (Map.Entry oConfigEntry : (Set<Map.Entry>) subgroupConfig.entrySet()) {
            switch ((String) oConfigEntry.getKey()) {
                case "min-groups-required":
                    catalogSubgroup.minGroupsRequired = Integer.parseInt((String) oConfigEntry.getValue());
                    break;

                case "hd":
                    catalogSubgroup.hdFlag = ((String) oConfigEntry.getValue()).equalsIgnoreCase("true");
                    break;

                case "icd-only":
                    catalogSubgroup.icdOnly = ((String) oConfigEntry.getValue()).equalsIgnoreCase("true");
                    break;
            }
        }

        for (String catalogFileName : (Set<String>) fs.fileNames()) {
            String catalogNameOnly = catalogFileName.substring(0, catalogFileName.length() - ".txt".length());
            String[] catalogNameParts = catalogNameOnly.split("_");
            // Rule files need exactly four parts, with the first three matching this category,
            // group and subgroup.
            if (catalogNameParts.length == 4
                    && catalogNameParts[0].equals(catalogGroup.category.code)
                    && catalogNameParts[1].equals(catalogGroup.code)
                    && catalogNameParts[2].equals(subgroupCode)) {
                // example: 1_1_1_a.txt
                CatalogRule rule = loadRule(fs, catalogSubgroup, catalogNameParts[3]);
                catalogSubgroup.rules.put(rule.name, rule);
            } else {
                continue;
            }
        }

        return catalogSubgroup;
    }

    private static CatalogRule loadRule(FileSource fs, CatalogSubgroup catalogSubgroup, String ruleCode) {
        CatalogRule catalogRule = new CatalogRule();
        catalogRule.subgroup = catalogSubgroup;
        catalogRule.name = ruleCode;

        // Blank lines and lines starting with "#" are skipped. Lines starting with CHOP, ICD or AD
        // become entries, and every other line is a key = value setting.
        for (String s : (List<String>) fs.readLines(catalogSubgroup.group.category.code + "_" + catalogSubgroup.group.code + "_" + catalogSubgroup.name + "_" + ruleCode + ".txt")) {
            if (s.trim().isEmpty() || s.trim().startsWith("#")) {
                continue;
            }

            if (s.trim().startsWith("CHOP") || s.trim().startsWith("ICD") || s.trim().startsWith("AD")) {
                DefinitionEntry entry = new DefinitionEntry();
                // -1 means no age limit until a min-alter or max-alter token sets one.
                entry.maxAge = -1;
                entry.minAge = -1;

                entry.rule = catalogRule;

                // The changes and notes tails are cut off before the comma split, so they may
                // contain commas; when both are present, changes must come before notes. Example:
                // "CHOP, 5-123, lc, changes = new, notes = x" gives changes "new" and notes "x",
                // and leaves "CHOP, 5-123, lc".
                int iChanges = s.indexOf(", changes = ");
                int iNotes = s.indexOf(", notes = ");

                if (iChanges != -1 && iNotes != -1) {
                    entry.changes = s.substring(iChanges + ", changes = ".length(),
                            iNotes).trim();
                    entry.notes = s.substring(iNotes + ", notes = ".length()).trim();
                    s = s.substring(0, iChanges);
                } else if (iChanges != -1) {
                    entry.changes = s.substring(iChanges + ", changes = ".length()).trim();
                    s = s.substring(0, iChanges);
                } else if (iNotes != -1) {
                    entry.notes = s.substring(iNotes + ", notes = ".length()).trim();
                    s = s.substring(0, iNotes);
                }

                // example: CHOP,5-***,lc,mfzs,mfzo, changes = ...
                String[] t = s.split(",");

                entry.code = t[1].trim();

                switch (t[0].trim()) {
                    case "CHOP":
                        entry.catalogType = CatalogType.CHOP;
                        break;
                    case "ICD":
                        entry.catalogType = CatalogType.ICD;
                        break;
                    case "AD":
                        entry.catalogType = CatalogType.AD;
                        break;
                }

                // AD codes read "name.from[.to]". "Alter.18.65" gives adFrom 18 and adTo 65.
                // "SSW.20" gives adFrom 20 and adTo 21, because adTo is exclusive and so covers
                // the single value. Known names map to fixed codes, and other names are kept as
                // written.
                if (entry.catalogType == CatalogType.AD) {
                    String[] adParts = entry.code.split("\\.");
                    entry.adFrom = Integer.parseInt(adParts[1]);
                    if (adParts.length > 2) {
                        entry.adTo = Integer.parseInt(adParts[2]);
                    } else {
                        entry.adTo = entry.adFrom + 1;
                    }
                    switch (adParts[0]) {
                        case "Alter":
                            entry.adCode = "S105";
                            break;
                        case "SSW":
                            entry.adCode = "S107";
                            break;
                        case "GGW":
                            entry.adCode = "S108";
                            break;
                        case "DMB":
                            entry.adCode = "S109";
                            break;
                        case "Freiwilligkeit":
                            entry.adCode = "S110";
                            break;
                        default:
                            entry.adCode = adParts[0];
                            break;
                    }
                }

                // Every token, the type and code included, is checked for flags. A token
                // "min-alter = 18" sets minAge to 18 from the text after "=".
                for (String tt : t) {
                    if (tt.trim().equals("lc")) entry.lowCost = true;
                    if (tt.trim().equals("mfzo")) entry.mfzOperator = true;
                    if (tt.trim().equals("mfzs")) entry.mfzHospital = true;
                    if (tt.trim().equals("nnb")) entry.noNb = true;
                    if (tt.trim().startsWith("min-alter"))
                        entry.minAge = Integer.parseInt(
                                tt.substring(tt.indexOf("=") + 1).trim()
                        );
                    if (tt.trim().startsWith("max-alter"))
                        entry.maxAge = Integer.parseInt(
                                tt.substring(tt.indexOf("=") + 1).trim()
                        );
                }

                // Entries are keyed by code, so a repeated code in the same file replaces the
                // earlier entry.
                catalogRule.entries.put(entry.code, entry);
            } else {
                // A settings line must contain "="; with none, indexOf gives -1 and substring
                // throws. Unknown keys are ignored.
                int iEquals = s.indexOf("=");
                String key = s.substring(0, iEquals).trim();
                String value = s.substring(iEquals + 1).trim();
                switch (key) {
                    case "min-codes-required":
                        catalogRule.minCodesRequired = Integer.parseInt(value);
                        break;
                    case "stop":
                        // The comparison lowercases first, so "TRUE" and "True" also count as
                        // true.
                        catalogRule.stop = value.toLowerCase().equals("true");
                        break;
                    case "stop-if-hd":
                        catalogRule.stopIfHd = value.toLowerCase().equals("true");
                        break;
                    case "must-group":
                        catalogRule.mustGroup = value.toLowerCase().equals("true");
                        break;
                    case "hd-group":
                        catalogRule.hdGroup = value.toLowerCase().equals("true");
                        break;
                    case "needs-bilateral":
                        catalogRule.needsBilateral = value.toLowerCase().equals("true");
                        break;
                }
            }
        }
        return catalogRule;
    }

    /**
     * Turns the literal two-character sequences \t, \r and \n into tab, carriage return and
     * newline. It is applied to descriptions and notes, but not to labels.
     */
    private static String unescape(final String s) {
        return s.replace("\\t", "\t").replace("\\r", "\r").replace("\\n", "\n");
    }
}
