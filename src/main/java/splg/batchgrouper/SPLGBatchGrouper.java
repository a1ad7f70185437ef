/*
 * Runs a batch grouping of case records from input files against a grouping definition, and writes
 * logs, per-case report records and summary counts. The constructor loads settings, applies the
 * command-line arguments, then calls init, which sets the log file, collects the input files and
 * loads the catalog. run opens a Grouper and makes two passes over the same input list. The first
 * pass loads operator-role and voluntariness data. The second imports every other file and
 * enriches, groups, counts and reports each case. Every message goes both to the FileLogger and to
 * the static output, which all instances share.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import splg.catalog.Catalog;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.OperationRoleAssigner;
import splg.data.falldaten.VoluntarinessLoader;
import splg.data.fallzuteilung.Bereich;
import splg.data.format.DataFormat;
import splg.definition.catalog.CatalogGroup;
import splg.definition.catalog.DefinitionCatalog;
import splg.files.DataFiles;
import splg.grouper.Grouper;
import splg.grouper.GroupingListener;
import splg.grouper.GroupingListenerAdapter;
import splg.grouper.GrouperRules;
import splg.logoutput.ConsoleOutput;
import splg.logoutput.FileOutput;
import splg.logoutput.Output;
import splg.logoutput.file.FileLogger;
import splg.logoutput.report.ReportWriter;
import splg.util.Translations;
import splg.util2.FileHashes;
import splg.util2.VersionReader;

public class SPLGBatchGrouper {
    /**
     * Static, so setOutput on any instance replaces it for every instance, and main can write
     * through it before any instance exists.
     */
    public static Output output = new ConsoleOutput();

    public RunConfig config;
    private Catalog catalog;
    /**
     * init fills this with either the single input file or every entry of the input directory. run
     * walks it twice, in the same order both times.
     */
    private List /*<File>*/ inputFiles = new ArrayList();
    private File inputPath;
    private File logDir;
    private File definitionDir;
    private String definitionName;
    /**
     * An empty string means no canton override. A non-empty value replaces wohnkanton on every
     * case in run.
     */
    private String kanton = "";
    /**
     * Starts from the current locale. It is replaced by setLanguage when a language flag is
     * parsed, or by config.messages in the RunConfig constructor.
     */
    private Translations messages = Translations.forCurrentLocale();

    /**
     * Area and language are read before the full argument pass because SettingsLoader.load needs
     * them. parseArguments then writes the flags over the loaded settings, so command-line values
     * take precedence.
     */
    public SPLGBatchGrouper(String... args) throws IOException {
        this.config = SettingsLoader.load(
                SplgHome.getHome(),
                parseBereich(args),
                parseLanguage(args)
        );

        parseArguments(config, args);

        // Appended after parseArguments, so a --libdir value also gets the subfolder. For example,
        // Rehabilitation with libDir "lib" becomes "lib/Reha". Any area other than Akutsomatik or
        // Rehabilitation becomes "Psy".
        config.libDir = new File(config.libDir, config.bereich == Bereich.Akutsomatik ? "Akut" : config.bereich == Bereich.Rehabilitation ? "Reha" : "Psy");

        // Must come last, because init reads the final libDir, input and output directories.
        init();
    }

    /**
     * Uses the given config as it is: no argument parsing, and no area subfolder is added to
     * libDir.
     */
    public SPLGBatchGrouper(RunConfig config) throws IOException {
        this.config = config;
        this.messages = config.messages;
        init();
    }

    /**
     * The first matching flag in argument order wins, so "--reha --psy" yields Rehabilitation
     * here. parseArguments later sets config.bereich from the last one instead.
     */
    private Bereich parseBereich(String[] args) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--akut")) return Bereich.Akutsomatik;
            if (arg.equalsIgnoreCase("--reha")) return Bereich.Rehabilitation;
            if (arg.equalsIgnoreCase("--psy")) return Bereich.Psychiatrie;
        }
        return Bereich.Akutsomatik; // default
    }

    private String parseLanguage(String[] args) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--de")) return "de";
            if (arg.equalsIgnoreCase("--fr")) return "fr";
            if (arg.equalsIgnoreCase("--en")) return "en";
        }
        // Falls back to the JVM locale only when it is one of the three supported languages. For
        // example, "it" is not supported and gives "de".
        String sysLang = Locale.getDefault().getLanguage();
        return (sysLang.equals("de") || sysLang.equals("fr") || sysLang.equals("en")) ? sysLang : "de";
    }

    public void init() throws IOException {
        // Set first, so the messages logged before the exits below already land in 6_log.txt in
        // the output directory.
        FileLogger.setFile(new File(config.getOutputDir(), "6_log.txt"));

        // A path given with --infile (altDir) takes precedence over the input directory.
        inputPath = config.altDir != null ? config.altDir : config.getInputDir();
        logDir = config.getOutputDir();
        definitionDir = config.getLibDir();

        if (config.getKanton() != null)
            kanton = config.getKanton();

        // Always this fixed subdirectory of the lib directory, whatever --def was given.
        // defVersion only reaches the listener in run.
        definitionName = "2019_spl23";

        // A missing input path logs a message and ends the JVM with exit code 3. The missing
        // definition directory below does the same.
        if (!inputPath.exists()) {
            log(String.format(messages.translate("batch_input_existiert_nicht"), inputPath));
            System.exit(3);
        }

        if (inputPath.isDirectory()) {
            // Subdirectories are added too; run skips anything that is not a file. If listFiles
            // returns null, the list stays empty and run groups nothing.
            File[] inputFileArray = inputPath.listFiles();
            if (inputFileArray != null)
                Collections.addAll(inputFiles, inputFileArray);
        } else
            inputFiles.add(inputPath);

        File definitionHome = new File(definitionDir, definitionName);
        if (!definitionHome.exists()) {
            log(String.format(messages.translate("batch_splg_definition_existiert_nicht"), definitionHome));
            System.exit(3);
        }
        // DataFiles picks the definition files by name prefix. The catalog is built from the file
        // whose name starts with "cat".
        DataFiles dataFiles = new DataFiles(definitionHome);
        catalog = new Catalog(dataFiles.getCatalogFile());
    }

    public void setOutput(Output o) {
        // Replaces the static field, so the new output applies to every instance.
        output = o;
    }

    public void enableVerbose() {
        // Same effect as the --verbose flag.
        config.gafExtended = true;
    }

    public void run() throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Each run starts a fresh log file before writing its header.
        FileLogger.truncate();
        log(messages.translate("batch_grouper_wurde_gestartet") + " " + df.format(new Date()));
        log("");

        Runtime runtime = Runtime.getRuntime();
        // maxMemory is reported in MB through two integer divisions by 1024, so 4294967296 bytes
        // prints as 4096MB.
        log("Version " + VersionReader.readVersion() + ", Java " + System.getProperty("java.version") + ", " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", " + Locale.getDefault().toString() + ", " + runtime.availableProcessors() + " cores, max " + runtime.maxMemory() / 1024 / 1024 + "MB");
        File definitionHome = new File(definitionDir, definitionName);
        log(definitionHome.getPath());
        // Logs one hash per definition file, so the log records exactly which definition data was
        // used. %-30s pads each name to 30 columns.
        Map hashes = FileHashes.digestFiles(definitionHome);
        for (Iterator i = hashes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            log(String.format("%-30s %s", entry.getKey(), entry.getValue()));
        }
        log("");

        // Taken after the header and hashing, so the final elapsed time covers only the grouping
        // work.
        long ts = System.currentTimeMillis();

        GroupingListener groupingListener;
        // When no grouper config is set, a GroupingListenerAdapter is used so the callbacks below
        // always have a target.
        if (config.grouperConfig == null)
            groupingListener = new GroupingListenerAdapter();
        else
            groupingListener = config.grouperConfig;

        groupingListener.onFilesLoaded(config.inputDir, config.libDir, config.defVersion, config.outputDir);
        // Holds "burnr_fallid" keys across all input files, so a duplicate is reported even when
        // the two copies come from different files.
        HashSet seenBurnrFallIds = new HashSet();

        // The report writer is closed before the grouper. The finally block calls onReset after
        // both are closed, even when grouping throws.
        try (Grouper g = Grouper.open(config.bereich, definitionHome, kanton, groupingListener)) {
            try (BatchReportWriter reportWriter = new BatchReportWriter(config, catalog, g.getDefinition(), output)) {
                reportWriter.setMessages(messages);
                // Accumulates over all input files and feeds the distribution tables and
                // writeSummary at the end.
                GroupCounter groupCounter = new GroupCounter();

                List definitionConfigLines = g.getConfigLines();
                if (!definitionConfigLines.isEmpty()) {
                    for (String line : (List<String>) definitionConfigLines) {
                        log(line);
                    }
                    log("");
                }

                DefinitionCatalog grouperDefinition = g.getDefinition();
                log(String.format(messages.translate("batch_daten_werden_mit_definition_gruppiert"), grouperDefinition.version));
                log("");

                // The version is compared as a string, character by character. For example,
                // "2018.1" passes, while "2017.10" does not, because '1' sorts before '9'.
                if (grouperDefinition.version.compareTo("2017.9") >= 0) {
                    // From these definition versions on, the grouper also writes
                    // 7_OperateureNachweis.txt in ISO-8859-1.
                    g.setOutput(new ReportWriter(new FileOutput(new File(config.outputDir, "7_OperateureNachweis.txt"), "ISO-8859-1"), g.getContext()));
                }

                reportWriter.setKlinikList(g.getLeistungsauftraege().getSpitaeler());
                reportWriter.setBurnrPrefixes(g.getLeistungsauftraege().getStandorte());
                // The CSV rows are derived from the definition's sorted groups by the three static
                // builders below.
                reportWriter.setCsvRows(
                        buildDefinitionCodes(grouperDefinition),
                        buildPrimaryCounts(grouperDefinition),
                        buildSecondaryCounts(grouperDefinition));

                VoluntarinessLoader voluntarinessLoader = new VoluntarinessLoader();
                OperationRoleAssigner operationRoleAssigner = new OperationRoleAssigner();
                // keyCount is cumulative across loads, so each file's own count is the difference
                // from the previous total. For example, totals of 120 and then 150 log 120 and 30.
                int opeCountBase = 0;

                for (File inputFile : (List<File>) inputFiles) {
                    if (!inputFile.isFile()) continue;

                    DataFormat dataFormat = DataFormat.detect(inputFile);
                    // SDEP_ZH files feed both the role assigner and the voluntariness loader.
                    // OPERATEURE files feed only the role assigner.
                    if (dataFormat == DataFormat.OPERATEURE || dataFormat == DataFormat.SDEP_ZH) {
                        // Pads the name to 55 columns so the counts line up.
                        logInline(String.format("%-55s", inputFile.getName() + "..."));
                        operationRoleAssigner.load(inputFile, dataFormat);
                        int recordCount = operationRoleAssigner.keyCount() - opeCountBase;
                        log(String.format("%4d " + (recordCount == 1 ? messages.translate("batch_zo") : messages.translate("batch_zos")), recordCount));
                        opeCountBase = operationRoleAssigner.keyCount();
                    }

                    if (dataFormat == DataFormat.SDEP_ZH) {
                        voluntarinessLoader.load(inputFile, dataFormat);
                    }
                }

                // Totals are only printed when any role data was loaded.
                if (operationRoleAssigner.keyCount() > 0) {
                    log(operationRoleAssigner.keyCount() + " " + (operationRoleAssigner.keyCount() == 1 ? messages.translate("batch_zo") : messages.translate("batch_zos")));
                    int glnCount = operationRoleAssigner.distinctOperationCount();
                    log(glnCount + " " + (glnCount == 1 ? messages.translate("batch_gln") : messages.translate("batch_glns")));
                    log("");
                }

                // The second pass runs only after all role and voluntariness data from the first
                // pass is loaded, so every case can be enriched regardless of file order.
                for (File inputFile : (List<File>) inputFiles) {
                    if (!inputFile.isFile()) continue;

                    // These are one-element arrays because the lambda may only capture effectively
                    // final locals but must increment these counters. They reset for each file.
                    int[] duplicateWarnings = new int[]{0};
                    int[] errorCount = new int[]{0};
                    int[] recordCount = new int[]{0};

                    String inputLabel = inputFile.getName() + "... ";
                    int inputLabelLength = inputLabel.length();
                    DataFormat dataFormat = DataFormat.detect(inputFile);

                    // Files already consumed in the first pass are not imported as cases.
                    if (dataFormat == DataFormat.OPERATEURE || dataFormat == DataFormat.SDEP_ZH) {
                        continue;
                    }

                    logInline(inputLabel);
                    long inputStartTime = System.currentTimeMillis();
                    // CaseImporter calls the lambda once per case. Duplicate checking, enrichment,
                    // grouping, counting and reporting all happen inside it.
                    CaseImporter importer = new CaseImporter(inputFile, dataFormat, config.bereich, output,
                            fall -> {
                                // At most 25 duplicate warnings are printed per file. An empty
                                // line ends the progress line before the first one, and "..."
                                // marks the 25th. Later duplicates are silent, but keys are still
                                // added to the set.
                                if (!config.suppressFallIdCheck) {
                                    String key = fall.burnr + "_" + fall.fallid;
                                    int warnLimit = 25;
                                    if (seenBurnrFallIds.contains(key) && duplicateWarnings[0] < warnLimit) {
                                        if (duplicateWarnings[0] == 0)
                                            log("");

                                        log(String.format(messages.translate("batch_fallid_doppelt"), key));
                                        duplicateWarnings[0]++;

                                        if (duplicateWarnings[0] == warnLimit)
                                            log("...");
                                    }
                                    seenBurnrFallIds.add(key);
                                }

                                // Counts every imported case, including cases whose grouping fails
                                // below.
                                recordCount[0]++;

                                // Enrichment runs before grouping, in this order.
                                // applyOperationMapping rewrites op1/op2, so the grouper sees the
                                // mapped values.
                                operationRoleAssigner.assignRoles(fall);
                                voluntarinessLoader.applyVoluntariness(fall);
                                applyOperationMapping(fall, g.getContext());

                                FallResult result = new FallResult();
                                result.fall = fall;
                                result.success = fall.isSwissDRG;

                                if (!kanton.isEmpty())
                                    result.fall.wohnkanton = kanton;

                                // A failure is caught per case and the import continues: the stack
                                // trace goes to the file log and errorCount grows. If group
                                // throws, the case is not counted. If writeRecord throws, the case
                                // is counted but not written.
                                try {
                                    result.output = g.group(fall);
                                    groupCounter.addRecord(config.bereich, result);
                                    reportWriter.writeRecord(result);
                                } catch (Exception ex) {
                                    if (errorCount[0] == 0)
                                        log("");
                                    logError(String.format(messages.translate("batch_fehler_in_fall"), fall.burnr + "_" + fall.fallid), ex);
                                    errorCount[0]++;
                                }

                                // Prints one "+" per 25000 cases, for example two marks after
                                // 50000 cases.
                                if (recordCount[0] % 25000 == 0)
                                    logInline("+");
                            });

                    // Pads with spaces so the timing column starts at column 55, with each "+"
                    // counted. For example, a 20-character label and 60000 cases print 2 marks,
                    // then 33 spaces. With a label over 55 characters, no spaces are added.
                    for (int i = 0; i < 55 - inputLabelLength - recordCount[0] / 25000; i++)
                        logInline(" ");
                    long inputDuration = System.currentTimeMillis() - inputStartTime;

                    // The error count is appended only when at least one case failed.
                    if (errorCount[0] == 0) {
                        log(String.format("%7dms %8d " + messages.translate("batch_faelle"), inputDuration, recordCount[0]));
                    } else {
                        log(String.format("%7dms %8d " + messages.translate("batch_faelle") + ", %d " + messages.translate("batch_fehler"), inputDuration, recordCount[0], errorCount[0]));
                    }
                }

                log("");
                log(messages.translate("batch_splg_verteilung"));
                List<Map.Entry> allSplgCounts = new ArrayList(groupCounter.getAllSplgCounts().entrySet());
                Map matchedSplgCounts = groupCounter.getMatchedSplgCounts();
                // Sorts by total count, largest first. The matched column defaults to 0 for codes
                // that never matched.
                Collections.sort(allSplgCounts, (o1, o2) -> Integer.compare(((int) o2.getValue()), ((int) o1.getValue())));
                for (Map.Entry entry : allSplgCounts) {
                    log(String.format("%-12s %7d        %7d",
                            entry.getKey(),
                            entry.getValue(),
                            matchedSplgCounts.getOrDefault(entry.getKey(), 0)));
                }
                log("");

                List<Map.Entry> allQuerCounts = new ArrayList(groupCounter.getAllQuerCounts().entrySet());
                // The cross-distribution table is printed only when there are any counts.
                if (allQuerCounts.size() > 0) {
                    log(messages.translate("batch_quer_verteilung"));
                    Map matchedQuerCounts = groupCounter.getMatchedQuerCounts();
                    Collections.sort(allQuerCounts, (o1, o2) -> Integer.compare(((int) o2.getValue()), ((int) o1.getValue())));
                    for (Map.Entry entry : allQuerCounts) {
                        log(String.format("%-12s %7d        %7d",
                                entry.getKey(),
                                entry.getValue(),
                                matchedQuerCounts.getOrDefault(entry.getKey(), 0)));
                    }
                    log("");
                }

                // The hospital count comes from the distinct burnr values, the site count from the
                // group keys. Each gets a singular or plural word.
                log(groupCounter.getBurnrs().size() + " " + (groupCounter.getBurnrs().size() == 1 ? messages.translate("batch_klinik") : messages.translate("batch_kliniken")) + " " + messages.translate("batch_mit") + " " + groupCounter.getGroupKeys().size() + " " + (groupCounter.getGroupKeys().size() == 1 ? messages.translate("batch_standort") : messages.translate("batch_standorte")) + ".");

                log(String.format(
                        messages.translate("batch_faelle_davon_abgeschlossene_stationaere"),
                        groupCounter.getRecordCount(), groupCounter.getMatchedCount()
                ));
                log("");

                // Written inside the try block, so the summary goes out before the report writer
                // is closed.
                reportWriter.writeSummary(groupCounter);
            }
        } finally {
            groupingListener.onReset();
        }

        log("");
        log(messages.translate("batch_splg_grouper_erfolgreich_beendet"));
        log("");
        // Integer division truncates, so 1999 ms prints as 1s.
        log(messages.translate("batch_zeit") + ": " + (System.currentTimeMillis() - ts) / 1000 + "s ");
    }

    /**
     * Replaces each non-empty op1/op2 with the rule value for the case's burnr under the "default"
     * key. Null or empty fields are left as they are.
     */
    private void applyOperationMapping(Falldaten fall, GrouperRules grouperRules) {
        for (FalldatenBehandlung op : (List<FalldatenBehandlung>) fall.behandlungen) {
            if (op.op1 != null && !op.op1.isEmpty())
                op.op1 = grouperRules.getRuleValue(fall.burnr, "default", op.op1);
            if (op.op2 != null && !op.op2.isEmpty())
                op.op2 = grouperRules.getRuleValue(fall.burnr, "default", op.op2);
        }
    }

    /**
     * Flags match case-insensitively. Value options consume the following argument. Repeated flags
     * overwrite earlier ones, so the last area or language flag wins.
     */
    private void parseArguments(RunConfig config, String[] args) {
        for (int argnr = 0; argnr < args.length; argnr++) {
            String arg = args[argnr];

            if (arg.equalsIgnoreCase("--gaf")) {
                config.gaf = true;
            } else if (arg.equalsIgnoreCase("--verbose")) {
                config.gafExtended = true;
            } else if (arg.equalsIgnoreCase("--splg")) {
                config.splg = true;
            } else if (arg.equalsIgnoreCase("--mfz")) {
                config.mfzs = true;
            } else if (arg.equalsIgnoreCase("--mfzo")) {
                config.mfzo = true;
            } else if (arg.equalsIgnoreCase("--indir")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.inputDir = new File(args[argnr]);
            } else if (arg.equalsIgnoreCase("--infile")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.altDir = new File(args[argnr]);
            } else if (arg.equalsIgnoreCase("--outdir")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.outputDir = new File(args[argnr]);
            } else if (arg.equalsIgnoreCase("--libdir")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.libDir = new File(args[argnr]);
            } else if (arg.equalsIgnoreCase("--def")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.defVersion = args[argnr];
            } else if (arg.equalsIgnoreCase("--kanton")) {
                if (argnr < args.length - 1)
                    argnr++;
                config.kanton = args[argnr];
            } else if (arg.equalsIgnoreCase("--akut")) {
                config.bereich = Bereich.Akutsomatik;
            } else if (arg.equalsIgnoreCase("--reha")) {
                config.bereich = Bereich.Rehabilitation;
            } else if (arg.equalsIgnoreCase("--psy")) {
                config.bereich = Bereich.Psychiatrie;
            } else if (arg.equalsIgnoreCase("--de")) {
                setLanguage("de");
            } else if (arg.equalsIgnoreCase("--fr")) {
                setLanguage("fr");
            } else if (arg.equalsIgnoreCase("--en")) {
                setLanguage("en");
            } else if (arg.equalsIgnoreCase("--suppress-fallid-check")) {
                config.suppressFallIdCheck = true;
            } else {
                // Any argument that is not a known flag, including a misspelled one, is added as a
                // File item.
                config.items.add(new File(arg));
            }
        }
    }

    /**
     * Writes to the file log first. If the output fails, the failure is recorded in the file log
     * instead of being thrown, so a run is not aborted by the output.
     */
    private void log(String line) {
        FileLogger.log(line);
        try {
            output.append(line);
        } catch (IOException e) {
            FileLogger.logWithThrowable("Logging failed", e);
        }
    }

    /**
     * Builds up a single status line in pieces (label, "+" marks, padding), which a later log call
     * completes.
     */
    private void logInline(String line) {
        FileLogger.append(line);
        try {
            output.append_(line);
        } catch (IOException e) {
            FileLogger.logWithThrowable("Logging failed", e);
        }
    }

    /**
     * The stack trace goes only to the file log; the output receives just the message.
     */
    private void logError(String line, Throwable error) {
        FileLogger.logWithThrowable(line, error);
        try {
            output.append(line);
        } catch (IOException e) {
            FileLogger.logWithThrowable("Logging failed", e);
        }
    }

    /**
     * "BP;" always comes first. Then each other group code follows in sortedGroups order, and a
     * "BP" group is skipped so it is not listed twice.
     */
    private static List /*<String>*/ buildDefinitionCodes(DefinitionCatalog g) {
        List result = new ArrayList();
        result.add("BP;");
        List /*<CatalogGroup>*/ sortedGroups = g.sortedGroups();
        for (CatalogGroup cg : (List<CatalogGroup>) sortedGroups) {
            if (cg.code.equals("BP"))
                continue;

            result.add(cg.code + ";");
        }
        return result;
    }

    /**
     * Groups with mfzHospital 0 are left out. A value of 1 leaves the second field empty. For
     * example, code "X" gives "X;" for 1 and "X;3" for 3.
     */
    private static List /*<String>*/ buildPrimaryCounts(DefinitionCatalog g) {
        List result = new ArrayList();
        List /*<CatalogGroup>*/ sortedGroups = g.sortedGroups();
        for (CatalogGroup gt : (List<CatalogGroup>) sortedGroups) {
            if (gt.mfzHospital == 0) continue;

            result.add(gt.code + ";" + (gt.mfzHospital == 1 ? "" : gt.mfzHospital));
        }
        return result;
    }

    /**
     * Same rules as buildPrimaryCounts, using mfzOperator.
     */
    private static List /*<String>*/ buildSecondaryCounts(DefinitionCatalog g) {
        List result = new ArrayList();
        List /*<CatalogGroup>*/ sortedGroups = g.sortedGroups();
        for (CatalogGroup gt : (List<CatalogGroup>) sortedGroups) {
            if (gt.mfzOperator == 0) continue;

            result.add(gt.code + ";" + (gt.mfzOperator == 1 ? "" : gt.mfzOperator));
        }

        return result;
    }

    /**
     * Only affects text translated after the call. In the args constructor, a language flag
     * therefore overrides the language used for settings.
     */
    public void setLanguage(String language) {
        this.messages = Translations.forLanguage(language);
    }

    public static void main(String args[]) throws Exception {
        // Written through the static output before construction, which can end the process with
        // exit code 3 if a path is missing.
        output.append("SPLG grouper ...");
        SPLGBatchGrouper grouper = new SPLGBatchGrouper(args);
        grouper.run();
    }
}
