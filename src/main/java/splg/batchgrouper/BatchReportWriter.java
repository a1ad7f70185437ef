/*
 * Writes the per-case output files of a batch run and, at the end, the summary CSV files built
 * from a GroupCounter. writeRecord is called once per case. On first use it opens 1_SPLG.txt, and
 * 5_GAF.csv when GAF output is enabled, then appends lines to them and counts those lines.
 * writeSummary then writes the enabled Klinik and Operateur CSVs and logs a message for each, and
 * close releases the two per-case writers. setCsvRows and setBurnrPrefixes must be called before
 * writeSummary, because the CSV writers iterate the rows and prefixes they set.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import splg.catalog.Catalog;
import splg.data.falldaten.CaseKeyBuilder;
import splg.definition.catalog.DefinitionCatalog;
import splg.logoutput.Output;
import splg.logoutput.file.FileLogger;
import splg.output.gaf.GafBuilder;
import splg.util.Joiner;
import splg.util.Translations;

public class BatchReportWriter implements AutoCloseable {

    private Output output;
    private boolean writeSplgKlinik;
    private boolean writeMfzKlinik;
    private boolean writeMfzOperateur;
    private boolean writeGaf;
    private boolean verboseGaf;
    private File outputDir;
    /**
     * Row definitions set by setCsvRows. The text before the first semicolon of each row is the
     * lookup key into the counter, and the whole row is printed as the row label.
     */
    private String[] splgKlinikRows;
    private String[] mfzKlinikRows;
    private String[] mfzOperateurRows;
    private List klinikList;
    private List burnrPrefixes;
    private Catalog catalog;
    private String splgKlinikHeader;
    private String splgKlinikFooter;
    private String mfzKlinikHeader;
    private String mfzKlinikFooter;
    private String mfzOperateurHeader;
    private String mfzOperateurFooter;
    /**
     * Number of data lines written to 1_SPLG.txt, not counting the header line; writeSummary
     * reports it.
     */
    private int splgLineCount;
    private int gafCaseCount;
    private int gafLineCount;
    /**
     * Opened on the first record rather than in the constructor, so 1_SPLG.txt is only created
     * once a record is written.
     */
    private PrintWriter splgWriter = null;
    private PrintWriter gafWriter = null;
    private GafBuilder gafBuilder = null;
    private Translations messages = Translations.forCurrentLocale();

    public BatchReportWriter(RunConfig config, Catalog catalog, DefinitionCatalog definition, Output output) {
        this.output = output;
        this.outputDir = config.getOutputDir();
        this.catalog = catalog;
        this.writeSplgKlinik = config.isSplg();
        this.writeMfzKlinik = config.isMfzs();
        this.writeMfzOperateur = config.isMfzo();
        // Extended GAF also turns GAF output on; verboseGaf only chooses which builder is used.
        this.writeGaf = config.isGaf() || config.isGafExtended();
        this.verboseGaf = config.isGafExtended();
        // Every %SPLG% in the configured headers and footers is replaced with the definition
        // version; a null header or footer from the config would throw here.
        this.splgKlinikHeader = config.getHeader1().replace("%SPLG%", definition.version);
        this.splgKlinikFooter = config.getFooter1().replace("%SPLG%", definition.version);
        this.mfzKlinikHeader = config.getHeader2().replace("%SPLG%", definition.version);
        this.mfzKlinikFooter = config.getFooter2().replace("%SPLG%", definition.version);
        this.mfzOperateurHeader = config.getHeader3().replace("%SPLG%", definition.version);
        this.mfzOperateurFooter = config.getFooter3().replace("%SPLG%", definition.version);
    }

    public void setMessages(Translations messages) {
        this.messages = messages;
    }

    public void writeRecord(FallResult result) {
        writeSplgLine(result);

        if (writeGaf) {
            writeGafLines(result);
        }
    }

    public void writeSummary(GroupCounter counter) {
        if (splgWriter != null) {
            // The 1_SPLG.txt message is logged only when at least one record opened the writer.
            logMessage(String.format(messages.translate("output_1_splg"), splgLineCount));
        }
        if (writeSplgKlinik) {
            writeSplgKlinikCsv(counter, new File(outputDir, "2_SPLG_Klinik.csv"), splgKlinikRows);
        }
        if (writeMfzKlinik) {
            writeMfzKlinikCsv(counter, new File(outputDir, "3_MFZ_Klinik.csv"), mfzKlinikRows);
        }
        if (writeMfzOperateur) {
            writeMfzOperateurCsv(counter, new File(outputDir, "4_MFZ_Operateur.csv"), mfzOperateurRows);
        }
        if (writeGaf && gafWriter != null) {
            logMessage(String.format(messages.translate("output_5_gaf"), gafCaseCount, gafLineCount));
        }
    }

    private void writeSplgKlinikCsv(GroupCounter counter, File file, String[] rows) {
        try (PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(ensureParentDir(file)), StandardCharsets.ISO_8859_1))) {

            writer.println(splgKlinikHeader);

            // The group keys are copied into a new list because sortByPrefix removes entries from
            // the list it receives.
            List keys = sortByPrefix(new ArrayList(counter.getGroupKeys()));

            // The three header rows split each group key burnr_plz_skz back into its parts. split
            // drops trailing empty strings, so "123_8000_" gives [123, 8000] and an empty SKZ,
            // while "123__" gives only [123] and prints PLZ as "-".
            writer.print("BUR;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                writer.print(";" + parts[0]);
            }
            writer.println();

            writer.print("PLZ;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                writer.print(";" + (parts.length > 1 ? parts[1] : "-"));
            }
            writer.println();

            writer.print("SKZ;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                writer.print(";" + (parts.length > 2 ? parts[2] : ""));
            }
            writer.println();

            // For row "A1;text" and group "123_8000_X", the count comes from key "123_8000_X_A1"
            // in the counter. A missing count prints as 0.
            for (String row : rows) {
                writer.print("'" + row);
                for (Object k : keys) {
                    writer.print(";" + firstNonNull(counter.getSplgCount((String) k, row.split(";")[0]), "0"));
                }
                writer.println();
            }

            // The totals use the "total" entry that GroupCounter adds for every matched record of
            // a group, so each column also counts SPLG values that have no listed row.
            writer.print("Total;");
            for (Object k : keys) {
                writer.print(";" + counter.getSplgCount((String) k, "total"));
            }
            writer.println();

            writer.println(splgKlinikFooter);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        // Reports the number of group columns and the number of matched records.
        logMessage(String.format(messages.translate("output_2_splg_klinik"), counter.getGroupKeys().size(), counter.getMatchedCount()));
    }

    private void writeMfzKlinikCsv(GroupCounter counter, File file, String[] rows) {
        try (PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(ensureParentDir(file)), StandardCharsets.ISO_8859_1))) {

            writer.println(mfzKlinikHeader);

            List keys = sortByPrefix(new ArrayList(counter.getGroupKeys()));

            writer.print("BUR;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                writer.print(";" + parts[0]);
            }
            writer.println();

            writer.print("PLZ;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                // Unlike the SPLG Klinik file, a missing PLZ is left empty here.
                writer.print(";" + (parts.length > 1 ? parts[1] : ""));
            }
            writer.println();

            writer.print("SKZ;");
            for (Object k : keys) {
                String[] parts = ((String) k).split("_");
                writer.print(";" + (parts.length > 2 ? parts[2] : ""));
            }
            writer.println();

            for (String row : rows) {
                writer.print("'" + row);
                for (Object k : keys) {
                    // Counts are looked up under group_mfz, the same keys GroupCounter builds from
                    // each matched record's MFZ list. MFZ values without a row are not printed.
                    writer.print(";" + firstNonNull(counter.getMfzCount((String) k, row.split(";")[0]), 0));
                }
                writer.println();
            }

            writer.println(mfzKlinikFooter);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        // The logged total counts every MFZ entry of the matched records, including entries that
        // have no row in this file.
        logMessage(String.format(messages.translate("output_3_mfz_klinik"), counter.getGroupKeys().size(), counter.getMfzTotal()));
    }

    private void writeMfzOperateurCsv(GroupCounter counter, File file, String[] rows) {
        // Here each row "key;mfz" becomes a column: the key becomes the column heading and the
        // part after the semicolon becomes its MFZ label. A row with no semicolon gets an empty
        // label.
        List rowKeys = new ArrayList();
        List mfzValues = new ArrayList();
        for (String row : rows) {
            String[] parts = row.split(";");
            rowKeys.add(parts[0]);
            if (parts.length >= 2) {
                mfzValues.add(parts[1]);
            } else {
                mfzValues.add("");
            }
        }

        int count = 0;
        try (PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(ensureParentDir(file)), StandardCharsets.ISO_8859_1))) {

            writer.println(mfzOperateurHeader);

            writer.print("SPLG");
            for (Object k : rowKeys) {
                writer.print(";\"" + (String) k + "\"");
            }
            writer.println();

            writer.print("MFZ");
            for (Object v : mfzValues) {
                writer.print(";" + v + "");
            }
            writer.println();

            // One line per operator GLN, in the sorted order of the counter's set. Each cell holds
            // the summed points for that GLN and column key, and is empty when the GLN has none.
            for (Object gln : counter.getGlns()) {
                writer.print("'" + (String) gln);
                for (Object k : rowKeys) {
                    writer.print(";" + firstNonNull(counter.getPoints((String) gln, (String) k), ""));
                }
                writer.println();
                count++;
            }

            writer.println(mfzOperateurFooter);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        logMessage(String.format(messages.translate("output_4_mfz_operateur"), count));
    }

    private void writeSplgLine(FallResult result) {
        try {
            // If opening the file throws, splgWriter stays null and the next record tries to open
            // it again.
            if (splgWriter == null) {
                File file = new File(outputDir, "1_SPLG.txt");
                splgWriter = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(ensureParentDir(file)), StandardCharsets.ISO_8859_1));
                // The Joiner arguments below must stay in the same order as these column names.
                splgWriter.println("BURNR;PLZ;SKZ;FALLID;FALLTYP;SPLG;LACTRL;LACTRLCODE;MFZ;MFZO;ERRORCODE;NOTES;ZUSATZ;QUER");
            }
            splgWriter.println(Joiner.join(
                    new Object[]{result.fall.burnr, result.fall.plz, result.fall.skz,
                            result.fall.fallid, CaseKeyBuilder.buildKey(result.fall),
                            result.output.getSplg(), result.output.getLactrl(),
                            result.output.getLactrlCode(), result.output.getMfz(),
                            result.output.getMfzoString(), result.output.getErrorcode(),
                            result.output.getNotes(), result.output.getZusatz(),
                            result.output.getQuer()}));
            splgLineCount++;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void writeGafLines(FallResult result) {
        try {
            if (gafWriter == null) {
                File file = new File(outputDir, "5_GAF.csv");
                gafWriter = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(ensureParentDir(file)), StandardCharsets.ISO_8859_1));
                // The builder is chosen once, when the writer opens: verbose for extended GAF,
                // basic otherwise.
                gafBuilder = verboseGaf ? GafBuilder.getVerboseBuilder(catalog)
                        : GafBuilder.getBasicBuilder(catalog);
                gafWriter.println(gafBuilder.getHeader());
            }
            // gafCaseCount counts records and gafLineCount counts lines; one record may give
            // several GAF lines or none.
            gafCaseCount++;
            String[] lines = gafBuilder.getLines(result.fall.skz, result.fall, result.output);
            for (Object line : lines) {
                gafWriter.println((String) line);
                gafLineCount++;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void setCsvRows(List splgRows, List mfzKlinikRowsList, List mfzOperateurRowsList) {
        // The lists must hold only strings, otherwise toArray into a String array throws
        // ArrayStoreException.
        splgKlinikRows = (String[]) splgRows.toArray(new String[splgRows.size()]);
        mfzKlinikRows = (String[]) mfzKlinikRowsList.toArray(new String[mfzKlinikRowsList.size()]);
        mfzOperateurRows = (String[]) mfzOperateurRowsList.toArray(new String[mfzOperateurRowsList.size()]);
    }

    public void setKlinikList(List klinikList) {
        this.klinikList = klinikList;
    }

    public void setBurnrPrefixes(List burnrPrefixes) {
        this.burnrPrefixes = burnrPrefixes;
    }

    // First key matching each prefix, in prefix order, followed by the remaining keys sorted
    private List sortByPrefix(List remaining) {
        // With prefixes [A, B] and keys [A1, A2, B2, C], the result is [A1, B2, A2, C]: the first
        // key for each prefix in list order, then the rest sorted.
        List sorted = new ArrayList();
        for (Object prefix : burnrPrefixes) {
            for (Object key : remaining) {
                if (((String) key).startsWith((String) prefix)) {
                    sorted.add(key);
                    // Breaking out right after remove means the loop never moves on over the list
                    // it just changed.
                    remaining.remove(key);
                    break;
                }
            }
        }
        Collections.sort(remaining);
        sorted.addAll(remaining);
        return sorted;
    }

    private Object firstNonNull(Object a, Object b) {
        return a != null ? a : b;
    }

    private File ensureParentDir(File file) {
        // The parent is the output directory, which is created together with any missing parent
        // directories before a file is opened in it.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    @Override
    public void close() {
        if (splgWriter != null) {
            splgWriter.close();
        }
        if (gafWriter != null) {
            gafWriter.close();
        }
    }

    /**
     * Each message goes to the file log and to the run's Output. If writing to the Output fails,
     * the failure is written to the file log instead of being passed on.
     */
    private void logMessage(String message) {
        FileLogger.log(message);
        try {
            output.append(message);
        } catch (IOException ioe) {
            FileLogger.logWithThrowable("Logging failed", ioe);
        }
    }

}
