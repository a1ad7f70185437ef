/*
 * Reads '|'-separated lines starting with "ZP" into a map keyed by burnr and case id, then copies
 * the stored value into a case's freiwilligkeit. load must run before applyVoluntariness.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import splg.data.format.DataFormat;

public class VoluntarinessLoader {
    private Map voluntarinessByKey = new HashMap(); // holds VoluntarinessEntry
    
    public void load(
            File dataFile,
            DataFormat dataFormat
    ) throws IOException{
        try( BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "ISO-8859-1"))){
        String line;

        // The first line is discarded as a header, even if it starts with "ZP".
        if ((line = bufferedReader.readLine()) == null)
            return;

        while ((line = bufferedReader.readLine()) != null)
			if (line.startsWith("ZP")) { // freiwilligkeit
				// Limit -1 keeps trailing empty fields, so index 6 exists whenever the line has at
				// least seven fields, even when the last ones are empty.
				String c[] = line.split(Pattern.quote("|"), -1);
				
				String burnr = c[1];
				// Case ID
				String caseId = c[2];
				
				String voluntarinessString = c[6];
				
				// A later line with the same key overwrites the value, so the last one in the file
				// wins.
				String invKey = burnr + "_" + caseId;
				if (!voluntarinessByKey.containsKey(invKey)) {
					voluntarinessByKey.put(invKey, new VoluntarinessEntry());
				}
				((VoluntarinessEntry) voluntarinessByKey.get(invKey)).value = voluntarinessString;
        	}
        }
    }
    
    /**
     * A case with no matching line keeps its current freiwilligkeit, which starts as "".
     */
    public void applyVoluntariness(Falldaten fall) {
        String currentKey = fall.burnr + "_" + fall.fallid;
        if (voluntarinessByKey.containsKey(currentKey)) {
            fall.freiwilligkeit = ((VoluntarinessEntry) voluntarinessByKey.get(currentKey)).value;
        }
    }
}
