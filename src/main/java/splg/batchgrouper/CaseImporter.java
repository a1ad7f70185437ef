/*
 * Reads hospital case records from a file, a reader or an SQL database, turns each into a
 * Falldaten object and passes it to a FallListener, all while the constructor runs. Each
 * constructor picks one reader method by DataFormat. The line-based readers parse one record at a
 * time, report a bad record with its line number to both the Output and the file log, and carry
 * on. XML and JSON input is handed whole to dedicated readers. The currentSkz field carries a site
 * code, set from the file name or a header line, into the cases the chosen reader emits, and the
 * SQL formats read a connection URL and a query from the input, with the template format first
 * building such an input from a template file.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.parse.CompactFallParser;
import splg.data.falldaten.parse.FalldatenParser;
import splg.data.falldaten.parse.JsonFallReader;
import splg.data.falldaten.parse.RecordLineParser;
import splg.data.falldaten.parse.SplgTextParser;
import splg.data.falldaten.parse.TabRecordParser;
import splg.data.falldaten.parse.TrimmedRecordParser;
import splg.data.falldaten.parse.XmlFallReader;
import splg.data.fallzuteilung.Bereich;
import splg.data.format.DataFormat;
import splg.files.HospitalRegistry;
import splg.logoutput.Output;
import splg.logoutput.file.FileLogger;

public class CaseImporter {
    /**
     * Site code stamped onto cases by the SwissDRG readers and used as the starting value in the
     * MS BFS reader; it stays "-" unless a header line or the file name sets it.
     */
    private String currentSkz = "-";
    private Bereich bereich;
    
    private FallListener sink;
    private Output output;

    /**
     * Reads from an already open reader, so there is no file name: PRISMA cases use the given
     * standard year, XML and JSON errors are reported with "-" as file name, and the site code
     * stays "-". The SQL formats have no case here and fall to the default branch, so such input
     * is read but yields no cases. Any exception is logged rather than thrown, so callers see
     * failure only through the log.
     */
    public CaseImporter(int standardYear, Reader r, DataFormat format, Bereich bereich, Output output, FallListener sink) {
        this.sink = sink;
        this.output = output;
        this.bereich = bereich;
        
        try {
            // Unknown input returns before the reader is wrapped, so the caller's reader is not
            // closed in that case.
            if(format == DataFormat.UNKNOWN)
                return;

            // try-with-resources closes the wrapping reader, and with it the caller's reader, once
            // parsing finishes or fails.
            try (BufferedReader br = new BufferedReader(r)) {
                switch (format) {
                    case SPLG_APP:
                        readSplgApp(br);
                        break;
                    case PRISMA:
                        readPrisma(br, standardYear);
                        break;
                    case MS_BFS:
                        readMsBfs(br);
                        break;
                    case SWISS_DRG_LEGACY:
                        readSwissDrgLegacy(br);
                        break;
                    case SWISS_DRG:
                        readSwissDrg(br);
                        break;
                    case SPLG_TEXT:
                        readSplgText(br);
                        break;
                    case SPLG_XML:
                        readSplgXml(br, "-");
                        break;
                    case SPLG_JSON:
                        readSplgJson(br, "-");
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            FileLogger.logWithThrowable("Fehler beim Einlesen der Daten", e);
        }
    }

    
    /**
     * Opens the file in the character set chosen by charsetFor and reads it completely before
     * returning, delivering each case to the sink as it is parsed. The file name feeds the
     * readers: the PRISMA year comes from it, and the SwissDRG formats take their site code from
     * it. Errors while opening or reading the file are logged and swallowed.
     */
    public CaseImporter(File f, DataFormat format, Bereich bereich, Output output, FallListener sink) {
        this.sink = sink;
        this.output = output;
        this.bereich = bereich;
        
        try {
            if(format == DataFormat.UNKNOWN) {
                output.append("Input Datei " + f.getName() + " hat unbekanntes Format und wird nicht gelesen");
                FileLogger.log("Input Datei " + f.getName() + " hat unbekanntes Format und wird nicht gelesen");
                return;
            }

            // The buffer of one million chars reduces refills on large batch files; the stream is
            // closed by the try block whichever branch runs.
            try (BufferedReader   br = new BufferedReader(new InputStreamReader(new FileInputStream(f), charsetFor(format)), 1000000)) {
                switch (format) {
                    case SPLG_APP:
                        readSplgApp(br);
                        break;
                    case PRISMA:
                        readPrisma(br, parseYearFromName(f.getName()));
                        break;
                    case MS_BFS:
                        readMsBfs(br);
                        break;
                    case SWISS_DRG_LEGACY:
                        // Must be set before reading, because readSwissDrgLegacy copies currentSkz
                        // into every case it emits.
                        currentSkz = skzFromFileName(f);
                        readSwissDrgLegacy(br);
                        break;
                    case SWISS_DRG:
                        currentSkz = skzFromFileName(f);
                        readSwissDrg(br);
                        break;
                    case SPLG_TEXT:
                        readSplgText(br);
                        break;
                    case SPLG_XML:
                        readSplgXml(br, f.getName());
                        break;
                    case SPLG_JSON:
                        readSplgJson(br, f.getName());
                        break;
                    case SQL_QUERY_WIDE:
                        readSqlQueryWide(br);
                        break;
                    case SQL_QUERY_LONG:
                        readSqlQueryLong(br);
                        break;
                    case SQL_TEMPLATE:
                        readSqlTemplate(br);
                    break;
                    default:
                        break;
                        }
                }
        } catch (Exception e) {
            FileLogger.logWithThrowable("Fehler beim Einlesen der Datei " + f, e);
        }
    }

    /**
     * One case per line; a line that fails to parse is reported and skipped, so later lines still
     * reach the sink.
     */
    private void readSplgApp(BufferedReader br) throws IOException {
        String line = br.readLine();
        int ln = 1;
        while (line != null) {
            try {
                Falldaten fall = TrimmedRecordParser.parseTrimmedRecord(line);
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }
            
            line = br.readLine();
            ln++;
        }
    }

    private void readPrisma(BufferedReader br, int year) throws IOException {
        String line = br.readLine();
        int ln = 1;

        while (line != null) {
            try {
                Falldaten fall = TabRecordParser.parseTabRecord(line, year);
                // Keeps the parsed site code when present, otherwise asks the registry by BUR
                // number and postal code, and falls back to "-" when both are null or empty.
                fall.skz = getOrDefault(getOrDefault(fall.skz, HospitalRegistry.lookupCode(fall.burnr, fall.plz)), "-");
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }

            line = br.readLine();
            ln++;
        }
    }

    private void readSwissDrgLegacy(BufferedReader br) throws IOException {
        String line = br.readLine();
        int ln = 1;
        while (line != null) {
            try {
                Falldaten fall = CompactFallParser.parseCompactInput(line);
                // Overwrites any site code read from the line with the one taken from the file
                // name.
                fall.skz = currentSkz;
                fall.isSwissDRG = true;
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }
            
            line = br.readLine();
            ln++;
        }
    }

    private void readSwissDrg(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        int ln = 1;
        while (line != null) {
            try {
                Falldaten fall = FalldatenParser.parse(line);
                fall.skz = currentSkz;
                fall.isSwissDRG = true;
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }
            
            line = reader.readLine();
            ln++;
        }
    }

    /**
     * Collects three non-empty lines per case, ignores blank lines and any line reading exactly
     * SPLG-INPUT, and puts that header back in front before parsing each group. For example the
     * lines "SPLG-INPUT", "a", "", "b", "c" produce one parse of "SPLG-INPUT\r\na\r\nb\r\nc\r\n".
     */
    private void readSplgText(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        int ln = 1;
        
        int current = 0;
        StringBuilder sb = new StringBuilder();
        
        while (line != null) {
            // Trimming first means whitespace-only lines count as empty and a header with
            // surrounding spaces is still recognised.
            line = line.trim();
            if(!line.equals("SPLG-INPUT")) {
                if(!line.isEmpty()) {
                    sb.append(line).append("\r\n");
                    current++;
                    
                    if(current == 3) {
                        try {
                            Falldaten fall = SplgTextParser.parseSplgInput("SPLG-INPUT\r\n" + sb.toString());
                            sink.fall(fall);
                        } catch (Exception ex) {
                            // ln here is the number of the group's third non-empty line.
                            output.append("Failed to parse line " + ln);
                            FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
                        }

                        sb = new StringBuilder();
                        current = 0;
                    }
                }
            }
                
            line = reader.readLine();
            ln++;
        }
        
        // A trailing group of one or two lines is still parsed; ln at this point is one past the
        // last line read.
        if(sb.length() > 0) {
            try {
                Falldaten fall = SplgTextParser.parseSplgInput("SPLG-INPUT\r\n" + sb.toString());
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }
        }
    }

    /**
     * The whole document is parsed in one call, so a failure is reported once for the file, not
     * per case.
     */
    private void readSplgXml(BufferedReader reader, String file) throws FileNotFoundException, UnsupportedEncodingException {
        try {
            XmlFallReader.readXmlFalls(reader, sink);
        } catch (Exception ex) {
            output.append("Failed to parse xml file " + file);
            FileLogger.logWithThrowable("Failed to parse xml file " + file, ex);
        }
    }

    private void readSplgJson(BufferedReader reader, String file) throws FileNotFoundException, UnsupportedEncodingException {
        try {
            JsonFallReader.readJsonFalls(reader, sink);
        } catch (Exception ex) {
            output.append("Failed to parse json file " + file);
            FileLogger.logWithThrowable("Failed to parse json file " + file, ex);
        }
    }

    /**
     * Records span several lines, and each new record begins with a line starting with MB; lines
     * are buffered until the next MB line or the end of input and then parsed together. An
     * optional MX header line supplies the site code from its third pipe-separated field, and an
     * MB line directly after that header is skipped.
     */
    private void readMsBfs(BufferedReader br) throws IOException {
        String line = br.readLine();
        int ln = 1;
        if (line.startsWith("MX")) {
            // For a header "MX|a|XYZ|..." currentSkz becomes "XYZ", which resolveSkz later
            // replaces per case with a registry lookup.
            currentSkz = line.split("\\|")[2];
            line = br.readLine();
            ln++;

            if (line.startsWith("MB")) {
                line = br.readLine();
                ln++;
            }
        }

        StringBuilder sb = new StringBuilder();
        while (line != null) {
            // An MB line flushes the buffered record before being appended itself, so it becomes
            // the first line of the next buffer.
            if (line.startsWith("MB")) {
                if (sb.length() > 0) {
                    try {
                        Falldaten fall = RecordLineParser.parseRecordLines(sb.toString());
                        fall.skz = resolveSkz(currentSkz, fall);
                        sink.fall(fall);
                    } catch (Exception ex) {
                        // ln at this point is the number of the MB line that starts the next
                        // record, not a line of the failed one.
                        output.append("Failed to parse line " + ln);
                        FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
                    }

                    sb = new StringBuilder();
                }
            }

            sb.append(line).append("\r\n");

            line = br.readLine();
            ln++;
        }

        if (sb.length() > 0) {
            try {
                Falldaten fall = RecordLineParser.parseRecordLines(sb.toString());
                fall.skz = resolveSkz(currentSkz, fall);
                sink.fall(fall);
            } catch (Exception ex) {
                output.append("Failed to parse line " + ln);
                FileLogger.logWithThrowable("Failed to parse line " + ln, ex);
            }
        }
    }

    /**
     * The code XYZ marks a file whose site code must be looked up per case by BUR number and
     * postal code; if the registry returns null, XYZ is kept. Any other code is returned
     * unchanged.
     */
    private String resolveSkz(String currentSkz, Falldaten fall) {
        if (currentSkz.equals("XYZ")) {
            String lookup = HospitalRegistry.lookupCode(fall.burnr, fall.plz);
            if (lookup != null)
                return lookup;
        }

        return currentSkz;
    }

    /**
     * Wide layout: one result row per case, with fixed column names S101 to S114, S200 to S212,
     * S300 to S399 for diagnoses and S400 to S499 for treatments. The input holds a first line
     * that is skipped, the JDBC URL on the second line, and the query on all remaining lines.
     */
    private void readSqlQueryWide(BufferedReader br) throws IOException {
        // first line is skipped, second line holds the connection URL
        br.readLine();
        String urlLine = br.readLine();
        
        String query = readRemaining(br);
        
        // Connection and statement are closed by try-with-resources; under JDBC rules closing the
        // statement also closes its result set.
        try (Connection conn = DriverManager.getConnection(urlLine)) {
            try (Statement stmt = conn.createStatement()) {
                ResultSet set = stmt.executeQuery(query);
                while (set.next()) {
                    // Every column is read with the empty string as default, so missing or NULL
                    // values never leave a null field.
                    Falldaten fall = new Falldaten();
                    
                    // 100er Gruppe
                    fall.burnr = getOrDefault(set.getString("S101"), "");
                    fall.plz = getOrDefault(set.getString("S102"), "");
                    fall.wohnkanton = getOrDefault(set.getString("S103"), "");
                    fall.fallid = getOrDefault(set.getString("S104"), "");
                    fall.agey = getOrDefault(set.getString("S105"), "");
                    fall.aged = getOrDefault(set.getString("S106"), "");
                    fall.ssw = getOrDefault(set.getString("S107"), "");
                    fall.ggw = getOrDefault(set.getString("S108"), "");
                    fall.dmb = getOrDefault(set.getString("S109"), "");
                    fall.ave = getOrDefault(set.getString("S110"), "");
                    fall.weg = getOrDefault(set.getString("S111"), "");
                    fall.pccl = getOrDefault(set.getString("S112"), "");
                    
                    // 200er Gruppe
                    fall.sn = getOrDefault(set.getString("S200"), "");
                    fall.skz = getOrDefault(set.getString("S201"), "");
                    fall.drg = getOrDefault(set.getString("S202"), "");
                    fall.cw = getOrDefault(set.getString("S203"), "");
                    fall.mdc = getOrDefault(set.getString("S204"), "");
                    fall.ea = getOrDefault(set.getString("S205"), "");
                    fall.ad = getOrDefault(set.getString("S206"), "");
                    fall.ana = getOrDefault(set.getString("S207"), "");
                    fall.ed = getOrDefault(set.getString("S208"), "");
                    fall.mk = getOrDefault(set.getString("S209"), "");
                    
                    fall.ei = getOrDefault(set.getString("S113"), "");
                    fall.gew = getOrDefault(set.getString("S114"), "");
                    
                    fall.statistikfall = getOrDefault(set.getString("S210"), "");
                    fall.behandlungsart = getOrDefault(set.getString("S211"), "");
                    fall.tarifsystem = getOrDefault(set.getString("S212"), "");
                    
                    // 300er Gruppe
                    for(int i = 0; i < 100; i++)
                        addDiagnosisFromRow(set, fall, i);
                    
                    // 400er Gruppe
                    for(int i = 0; i < 100; i++)
                        addBehandlungFromRow(set, fall, i);
                    
                    // Each case carries exactly 100 diagnosis and 100 treatment entries, including
                    // empty ones for blank columns, when it is passed on.
                    sink.fall(fall);
                }
            }
        } catch (SQLException e) {
            // Only SQL errors are caught here; an IOException from reading the input goes up to
            // the constructor's handler.
            output.append("Failed to query case " + e.getMessage());
            FileLogger.logWithThrowable("Failed to query case", e);
        }
    }

    
    /**
     * Builds an input for readSqlQueryLong from a template: the third space-separated word of the
     * first line names the template, e.g. "-- template 7" selects 12_Templates/template-7.sql
     * relative to the working directory. All remaining input lines form the condition text that
     * replaces each {WHERE-CLAUSE} marker in the template. The template therefore has to start
     * with a line that gets skipped, followed by a "-- " line holding the connection URL.
     */
    private void readSqlTemplate(BufferedReader br) throws Exception {
        String line1 = br.readLine();
        String templateNumber = line1.split(" ")[2].trim();
        
        File templateDir = new File("12_Templates");
        File templateFile = new File(templateDir, "template-" + templateNumber + ".sql");
        // Comparing canonical paths rejects template numbers that resolve outside the template
        // directory, such as ones containing "..".
        if(!templateFile.getCanonicalFile().toPath().startsWith(templateDir.getCanonicalFile().toPath()))
            throw new Exception("Template file " + templateFile + " is not located in " + templateDir);
        
        if(!templateFile.exists())
            throw new Exception("Template file " + templateFile + " does not exist");
        
        StringBuilder sbCondition = new StringBuilder();
        
        String line = br.readLine();
        while(line != null) {
            sbCondition.append(line).append("\r\n");
            
            line = br.readLine();
        }
       
        
        StringBuilder sbTemplate = new StringBuilder();
        
        try (BufferedReader brTemplate = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), StandardCharsets.UTF_8))) {
            String templateLine = brTemplate.readLine();
            
            while(templateLine != null) {
                // The condition keeps its CRLF line breaks, so a multi-line condition is inserted
                // as several lines.
                String substituted = templateLine.replace("{WHERE-CLAUSE}", sbCondition.toString());
                
                sbTemplate.append(substituted).append("\r\n");
                
                templateLine = brTemplate.readLine();
            }
        }
        
        
        String readResult = sbTemplate.toString();
        
        // The substituted text is parsed exactly like a SQL_QUERY_LONG file.
        try(BufferedReader brResult = new BufferedReader(new StringReader(readResult))) {
            readSqlQueryLong(brResult);
        }
    }

    /**
     * Long layout: many rows per case, where columns 3 to 8 are BUR number, postal code, case id,
     * canton of residence, record type and a semicolon-separated content string. Rows of one case
     * must come one after another, because a case is emitted as soon as the (BUR number, postal
     * code, case id) triple changes, and the last case is emitted after the loop.
     */
    private void readSqlQueryLong(BufferedReader br) throws IOException {
        // first line is skipped, second line holds the connection URL after "-- "
        br.readLine();
        // The URL line must begin with "-- ", whose three characters are cut off; a shorter line
        // throws.
        String urlLine = br.readLine().substring("-- ".length());
        
        String query = readRemaining(br);
        
        try (Connection conn = DriverManager.getConnection(urlLine)) {
            try (Statement stmt = conn.createStatement()) {
                ResultSet set = stmt.executeQuery(query);
                
                Falldaten fall = null;
                
                while (set.next()) {
                    String burnr = set.getString(3);
                    String plz = set.getString(4);
                    String fallid = set.getString(5);
                    
                    String wohnkanton = set.getString(6);
                    String rn = set.getString(7);
                    
                    String content = set.getString(8);
                    
                    // NULL key columns become empty strings, so the triple comparison below never
                    // meets null.
                    if(burnr == null)
                        burnr = "";
                    
                    if(plz == null)
                        plz = "";
                    
                    if(fallid == null)
                        fallid = "";
                    
                    if(fall == null) {
                        fall = new Falldaten();
                        fall.burnr = burnr;
                        fall.plz = plz;
                        fall.fallid = fallid;
                        fall.wohnkanton = wohnkanton;
                        // The site code is looked up once per case; a null result is replaced by
                        // "-" just below.
                        fall.skz = HospitalRegistry.lookupCode(fall.burnr, fall.plz);
                    } else if(!fall.burnr.equals(burnr) || !fall.plz.equals(plz) || !fall.fallid.equals(fallid)) {
                        sink.fall(fall);
                        
                        fall = new Falldaten();
                        fall.burnr = burnr;
                        fall.plz = plz;
                        fall.fallid = fallid;
                        fall.wohnkanton = wohnkanton;
                        fall.skz = HospitalRegistry.lookupCode(fall.burnr, fall.plz);
                    }
                    
                    if(fall.skz == null)
                        fall.skz = "-";
                    
                    // Limit -1 keeps trailing empty fields, so a content string ending in ";"
                    // still yields the expected number of tokens.
                    String[] tokens = content.split(";", -1);
                    
                    switch(rn) {
                        case "0": // Falldaten
                            // Record type 0 needs at least 23 tokens; fewer throw an exception
                            // that ends the whole query, since only SQLException is caught in this
                            // method.
                            fall.statistikfall = tokens[0];
                            fall.behandlungsart = tokens[1];
                            fall.tarifsystem = tokens[2];
                            fall.ed = tokens[3];
                            fall.agey = tokens[4];
                            // Days are derived only when tokens[4] is "0", with tokens[3] as start
                            // and tokens[5] as end.
                            fall.aged = ageInDays(tokens[4], tokens[3], tokens[5]);
                            fall.dmb = tokens[6];
                            fall.ggw = tokens[7];
                            fall.ssw = tokens[8];
                            fall.mk = tokens[9];
                            fall.drg = tokens[10];
                            fall.mdc = tokens[11];
                            fall.cw = tokens[12];
                            fall.pccl = tokens[13];
                            fall.ad = tokens[14];
                            fall.ea = tokens[15];
                            fall.ave = tokens[16];
                            fall.ana = tokens[17];
                            fall.ei = tokens[18];
                            fall.weg = tokens[19];
                            fall.gew = tokens[20];
                            fall.freiwilligkeit = tokens[21];
                            fall.zusatz = tokens[22];
                            break;
                            
                        case "1": // Diagnose
                            // diagnose.rang is the position in the list, not the rank from the
                            // row. A rank-1 row arriving after the first diagnosis does not add a
                            // diagnosis but becomes the additional code of the first one; e.g.
                            // rows with ranks 0, 1, 2 give two diagnoses, the first carrying the
                            // rank-1 code.
                            int diagRang = Integer.parseInt(tokens[0]);
                            
                            FalldatenDiagnose diagnose = new FalldatenDiagnose();
                            diagnose.rang = fall.diagnosen.size();
                            diagnose.code = tokens[1];
                            // The laterality token is optional; records with only two tokens get
                            // an empty value.
                            diagnose.seitigkeit = tokens.length >= 3 ? tokens[2] : "";
                            
                            if(diagRang == 1 && fall.diagnosen.size() > 0) {
                                fall.diagnosen.get(0).zusatz = diagnose.code;
                            } else {
                                fall.diagnosen.add(diagnose);
                            }
                            break;
                            
                        case "2": // Behandlung
                            FalldatenBehandlung behandlung = new FalldatenBehandlung();
                            behandlung.rang = Integer.parseInt(tokens[0]);
                            behandlung.code = tokens[1];
                            behandlung.seitigkeit = tokens[2];
                            behandlung.ambExt = tokens[3];
                            // The begin date is optional, but a treatment record needs at least
                            // four tokens.
                            behandlung.beginn = tokens.length >= 5 ? tokens[4] : "";
                            
                            fall.behandlungen.add(behandlung);
                            break;
                            
                        // Type 3 attaches an operator code to a treatment chosen by its position
                        // in the list (tokens[4]), not by its rang; rows pointing past the end of
                        // the list are ignored.
                        case "3": // OP
                            String opCode = tokens[1];
                            String rolle1 = tokens[2];
                            String rolle2 = tokens[3];
                            int behandlungsrang = Integer.parseInt(tokens[4]);
                            
                            if(behandlungsrang < fall.behandlungen.size()) {
                                FalldatenBehandlung opBehandlung = fall.behandlungen.get(behandlungsrang);
                                // A first-role value of 0 fills the op1 slot and its role,
                                // anything else the op2 slot; an already filled slot is kept and
                                // continue moves on to the next result row.
                                if(rolle1.equals("0")) {
                                    if(opBehandlung.op1 != null && !opBehandlung.op1.isEmpty())
                                        continue;
                                        
                                    opBehandlung.op1 = opCode;
                                    opBehandlung.rolle1 = rolleFromPair(rolle1, rolle2);
                                } else {
                                    if(opBehandlung.op2 != null && !opBehandlung.op2.isEmpty())
                                        continue;
                                    
                                    opBehandlung.op2 = opCode;
                                    // The second role combines the stored first role with this
                                    // row's two role values.
                                    opBehandlung.rolle2 = rolleFromTriple(opBehandlung.rolle1, rolle1, rolle2);
                                }
                            }
                    }
                }
                
                // Emits the last collected case; with no rows at all nothing is emitted.
                if(fall != null) {
                    sink.fall(fall);
                }
            }
        } catch (SQLException e) {
            output.append("Failed to query case " + e.getMessage());
            FileLogger.logWithThrowable("Failed to query case", e);
        }
    }

    /**
     * Maps the two role values of a row to one role code: "0" and "0" give 2, "0" and "1" give 1,
     * anything else 9.
     */
    private String rolleFromPair(String rolle1, String rolle2) {
        switch(rolle1 + "_" + rolle2) {
            case "0_0": return "2";
            case "0_1": return "1";
        }
        
        return "9";
    }
    
    /**
     * Maps the earlier role code plus the two row values: 2,1,1 gives 3, 1,1,1 gives 4, all others
     * 9, including a null earlier role, which concatenates as "null".
     */
    private String rolleFromTriple(String rolle1, String rolle2, String rolle3) {
        switch(rolle1 + "_" + rolle2 + "_" + rolle3) {
            case "2_1_1": return "3";
            case "1_1_1": return "4";
        }
        
        return "9";
    }

    /**
     * Returns the whole days by which start lies after end, or "0" when unit is not "0", when
     * either date does not parse as yyyyMMdd, or when the difference is zero or negative. For
     * start 20200110 and end 20200101 the delta is 9 days and "9" is returned.
     */
    private String ageInDays(String unit, String start, String end) {
        if(!unit.equals("0"))
            return "0";
        
        DateFormat dfmt = new SimpleDateFormat("yyyyMMdd");
        try {
            Date sd = dfmt.parse(start);
            Date ed = dfmt.parse(end);
            
            long delta = sd.getTime() - ed.getTime();
            
            // Integer division drops any part of a day, so 9.9 days counts as 9.
            int age = (int)(delta / 86400 / 1000);
            return age <= 0 ? "0" : Integer.toString(age);
        } catch(Exception ex) {
            return "0";
        }
    }

    /**
     * Reads column S300+i, packed as code, laterality and additional code separated by colons,
     * e.g. "A01:1:B02". An empty or NULL column still adds a diagnosis with empty code, so rang
     * always equals the list position.
     */
    private void addDiagnosisFromRow(ResultSet set, Falldaten fall, int i) throws SQLException {
        FalldatenDiagnose diagnose = new FalldatenDiagnose();
        diagnose.rang = i;
        diagnose.code = "";
        
        String packed = getOrDefault(set.getString("S" + (300 + i)), "");
        if(!packed.isEmpty()) {
            String[] fragments = packed.split(":");
            diagnose.code = fragments[0].trim();
            if(fragments.length > 1)
                diagnose.seitigkeit = fragments[1].trim();
            
            if(fragments.length > 2)
                diagnose.zusatz = fragments[2].trim();
        }
        
        fall.diagnosen.add(diagnose);
    }

    /**
     * Reads column S400+i, packed as code, laterality, ambulant/external flag and begin date
     * separated by colons, optionally followed by an operator list in double brackets. For
     * "X:1:0:20200101[[1234567890123:1],[1234567890124:2]]" the code part is "X:1:0:20200101" and
     * the operator part "[1234567890123:1],[1234567890124:2]".
     */
    private void addBehandlungFromRow(ResultSet set, Falldaten fall, int i) throws SQLException {
        FalldatenBehandlung behandlung = new FalldatenBehandlung();
        behandlung.rang = i;
        behandlung.code = "";
        
        String packed = getOrDefault(set.getString("S" + (400 + i)), "");
        if(!packed.isEmpty()) {
            String opPacked = "";
            if(packed.contains("[[")) {
                // Starts one past the first "[[" and drops the final character, so each operator
                // keeps its own single brackets, which are stripped below.
                opPacked = packed.substring(packed.indexOf("[[") + 1, packed.length() - 1);
                packed = packed.substring(0, packed.indexOf("[["));
            }
            
            String[] fragments = packed.split(":");
            behandlung.code = fragments[0].trim();
            if(fragments.length > 1)
                behandlung.seitigkeit = fragments[1].trim();
            if(fragments.length > 2)
                behandlung.ambExt = fragments[2].trim();
            if(fragments.length > 3)
                behandlung.beginn = fragments[3].trim();
            
            if(!opPacked.isEmpty()) {
                // Splitting on commas gives one bracketed item per operator.
                String[] opFragments = opPacked.split(",");
                
                if(opFragments.length > 0) {
                    String op1Packed = opFragments[0].substring(1, opFragments[0].length() - 1).trim();
                    // matches needs the whole string to be exactly 13 digits, a colon and one
                    // digit from 1 to 4; any other shape marks the treatment with status 41, but
                    // the values are still stored.
                    if(!op1Packed.matches("^\\d{13}[:][1234]"))
                        behandlung.opstat = 41;
                    
                    behandlung.op1 = op1Packed.split(":")[0].trim();
                    behandlung.rolle1 = (op1Packed.split(":").length > 1 ? op1Packed.split(":")[1].trim() : "");
                }
                
                if(opFragments.length > 1) {
                    String op2Packed = opFragments[1].substring(1, opFragments[1].length() - 1).trim();
                    if(!op2Packed.matches("^\\d{13}[:][1234]"))
                        behandlung.opstat = 41;
                    
                    behandlung.op2 = op2Packed.split(":")[0].trim();
                    behandlung.rolle2 = (op2Packed.split(":").length > 1 ? op2Packed.split(":")[1].trim() : "");
                }
                
                // Three or more operator items set status 40, overriding a 41 set above.
                if(opFragments.length > 2) {
                    behandlung.opstat = 40;
                }
            }
        }
        
        fall.behandlungen.add(behandlung);
    }

    /**
     * Treats empty strings like null, so a registry or column value of "" falls back to the
     * default.
     */
    private String getOrDefault(String readString, String def) {
        if(readString == null || readString.isEmpty())
            return def;
        
        return readString;
    }

    
    /**
     * Only SQL_QUERY_LONG input is decoded as UTF-8; every other format, including XML, JSON and
     * SQL_TEMPLATE through the default branch, is read as ISO-8859-1.
     */
    private String charsetFor(DataFormat format) {
        switch (format) {
            case SPLG_APP:
                return "ISO-8859-1";
            case PRISMA:
                return "ISO-8859-1";
            case MS_BFS:
                return "ISO-8859-1";
            case SWISS_DRG_LEGACY:
                return "ISO-8859-1";
            case SWISS_DRG:
                return "ISO-8859-1";
            case SPLG_TEXT:
                return "ISO-8859-1";
            case SQL_QUERY_WIDE:
                return "ISO-8859-1";
            case SQL_QUERY_LONG:
                return "UTF-8";
            default:
                return "ISO-8859-1";
        }
        
    }
    
    /**
     * Joins all remaining lines with CRLF; at the end of input it returns an empty string.
     */
    private String readRemaining(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        
        String line = br.readLine();
        
        while(line != null) {
            sb.append(line).append("\r\n");
            
            line = br.readLine();
        }
        
        return sb.toString();
    }
    
    
    /**
     * Takes the name up to the first dot or underscore and upper-cases it, e.g. "abc_2020.dat"
     * gives "ABC".
     */
    private String skzFromFileName(File f) {
        return f.getName().split("\\.|_", 2)[0].toUpperCase();
    }
    
    
    /**
     * The greedy prefix makes the last "_NNF" group count, e.g. "x_18F_19F.txt" gives 2019.
     * Without such a group replaceAll returns the name unchanged, which fails the two-digit check,
     * and the result is Integer.MAX_VALUE.
     */
    private int parseYearFromName(String filename) {
        String sub = filename.replaceAll("^.*_(\\d\\d)F.*$", "$1");
        if(sub.matches("^\\d\\d$"))
            return 2000 + Integer.parseInt(sub);
        
        return Integer.MAX_VALUE;
    }

}
