/*
 * Collects report lines while processing runs and writes all of them at once when the writer is
 * closed. addEntry groups lines first by GLN and then by a hospital/item/group key, both held in
 * TreeMaps. The report is therefore sorted by GLN, and within each GLN by that key string, while
 * lines keep their insertion order. writeReport prints, for each GLN, a separator, optional course
 * details from the grouper, then one heading per key followed by its lines. GLNs given to
 * addUnmatchedGln are listed in a final section, but only when a grouper is present.
 */
package splg.logoutput.report;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.credit.Course;
import splg.credit.LgGroup;
import splg.files.HospitalRegistry;
import splg.grouper.GrouperRules;
import splg.logoutput.Output;

public class ReportWriter implements AutoCloseable {

    /**
     * Maps GLN to an inner map of hospital/nosoItem/lgGroup key to a list of lines. The
     * collections are raw types, so values are cast when read back.
     */
    private Map groupedEntries = new TreeMap();
    /**
     * Sorted and free of duplicates, so adding the same GLN twice lists it once.
     */
    private Set unmatchedGlns = new TreeSet();
    private GrouperRules grouper;
    private Output output;

	public ReportWriter(Output p_output, GrouperRules p_grouper) {
        output = p_output;
        grouper = p_grouper;
    }

    public void addEntry(String p_gln, String p_hospital, String p_nosoItem, String p_lgGroup, String p_line) {
        if (! groupedEntries.containsKey(p_gln)) {
            groupedEntries.put(p_gln, new TreeMap());
        }

        Map l_gflEntry = (Map) groupedEntries.get(p_gln);

        // writeReport splits this key on "/" back into three parts, so the parts are expected to
        // hold no "/" themselves. Empty parts survive, e.g. "H1//7" gives "H1", "" and "7".
        String key = p_hospital + "/" + p_nosoItem + "/" + p_lgGroup;

        if (! l_gflEntry.containsKey(key)) {
            l_gflEntry.put(key, new ArrayList());
        }

        List l_lineList = (List) l_gflEntry.get(key);
        l_lineList.add(p_line);
    }

    public void addUnmatchedGln(String p_gln) {
        unmatchedGlns.add(p_gln);
    }

	/**
	 * The report is only written here, so closing is what produces the output. It is written
	 * before the output is closed, and the output is closed even when writing fails.
	 */
	public void close() throws Exception {
		try {
			writeReport(output);
		} finally {
			output.close();
		}
	}
	
    /**
     * Takes any Output, while close passes the one given to the constructor. Collected entries are
     * not cleared, so a second call writes the same report again.
     */
    public void writeReport(Output p_output) throws FileNotFoundException, UnsupportedEncodingException {

        DateFormat l_dfFrom = new SimpleDateFormat("dd.MM.yyyy");

        for (Iterator l_itGlns = groupedEntries.keySet().iterator(); l_itGlns.hasNext();) {

            String l_gln = (String)l_itGlns.next();
            p_output.append("============================================================================================");
            p_output.append("");
            p_output.append("GLN " + l_gln);
            p_output.append("");

            // Course details appear only when a grouper was given and it finds a course for this
            // GLN.
            if (grouper != null) {
	            Course course = grouper.findSurgeon(l_gln);
	            if (course != null) {
    	        	p_output.append(course.getVenue() + " " + course.getOrganizer());

    	        	for (Iterator l_itVenues = course.getEntries().iterator(); l_itVenues.hasNext();) {
    	            	LgGroup l_db = (LgGroup)l_itVenues.next();
    	            	// Columns are the GLN padded or cut to 60 characters, the term, the code
    	            	// padded or cut to 15, and the formatted date or "-" when there is none.
    	            	p_output.append(String.format("%-60s %d %-15s %s", abbreviate(l_db.getGln(), 60), l_db.getTerm(), abbreviate(l_db.getCode(), 15), (l_db.getDate() == null) ? "-" : l_dfFrom.format(l_db.getDate())));
    	        	}

    	        	p_output.append("");
    	        }
            }

            for (Iterator l_hits = ((Map) groupedEntries.get(l_gln)).keySet().iterator(); l_hits.hasNext();) {
                String l_hitString = (String)l_hits.next();
                // Limit -1 keeps trailing empty parts, so a key with an empty group still yields
                // three tokens and index 2 exists.
                String[] l_hitTokens = l_hitString.split("/", -1);
                String l_hospital = l_hitTokens[0];
                String l_nosoItem = l_hitTokens[1];
                String l_lgGroup = l_hitTokens[2];

                p_output.append(String.format("%s, %s, %s, FALLID=%s", HospitalRegistry.lookupCode(l_hospital, l_nosoItem), l_hospital, l_nosoItem, l_lgGroup));
                for (Iterator l_lines = ((List) ((Map) groupedEntries.get(l_gln)).get(l_hitString)).iterator(); l_lines.hasNext();) {
                    String l_lineLine = (String)l_lines.next();
                    p_output.append(l_lineLine);
                }
                p_output.append("");
            }

        }

        // Without a grouper this section is left out, even when unmatched GLNs were added.
        if (grouper != null && !unmatchedGlns.isEmpty()) {
            p_output.append("============================================================================================");
            p_output.append("");
            p_output.append("GLN ohne Medreg Infos");
            p_output.append("");

            for (Iterator l_gln = unmatchedGlns.iterator(); l_gln.hasNext();) {
                p_output.append((String)l_gln.next());
            }

        }

    }

    /**
     * Cuts to p_length characters including the three dots. For example, a 70-character text with
     * limit 60 becomes its first 57 characters plus "...". Null becomes an empty string.
     */
    private String abbreviate(String p_text, int p_length) {
    	if (p_text == null) {
    		return "";
    	} else if (p_text.length() > p_length) {
    		return p_text.substring(0, p_length - 3) + "...";
    	} else {
    		return p_text;
    	}
	}


}
