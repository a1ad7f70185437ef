/*
 * Collects operator entries from an operator file, or from the lines starting with "ZO" of the
 * SDEP_ZH format, grouped by burnr and case id. load or addEntry must run before assignRoles.
 * assignRoles resolves each of a case's entries to a treatment index through resolveTreatmentRank,
 * groups the entries per index, derives missing role codes and fills the op1/op2 slots of the
 * matching FalldatenBehandlung. No method here clears the map, so entries accumulate across loads.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import splg.data.format.DataFormat;

public class OperationRoleAssigner {
    /**
     * Maps "burnr_caseId" to a List of OperationEntry in file order; repeated keys append rather
     * than replace.
     */
    private Map entriesByKey = new HashMap(); // holds lists of OperationEntry
    
    public void load(
            File dataFile,
            DataFormat dataFormat
    ) throws IOException{
        // Any other DataFormat leaves the map unchanged without error.
        if( dataFormat == DataFormat.OPERATEURE )
            loadOperateure( dataFile );
        else if( dataFormat == DataFormat.SDEP_ZH )
            loadSdepZh( dataFile );
    }
    
    private void loadOperateure(
            File dataFile
    ) throws IOException{
        try( BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "ISO-8859-1"))){
            loadOperateure(bufferedReader);
        }
    }

    private void loadOperateure(
            BufferedReader bufferedReader
    ) throws IOException{
        String line;

        // The first line is read and discarded as a header; an empty file adds nothing.
        if ((line = bufferedReader.readLine()) == null)
            return;

        while ((line = bufferedReader.readLine()) != null)
            addEntry(line);
    }
    
    private void loadSdepZh(
            File dataFile
    ) throws IOException{
        try( BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "ISO-8859-1"))){
            loadSdepZh(bufferedReader);
        }
    }

    private void loadSdepZh(
            BufferedReader bufferedReader
    ) throws IOException{
        String line;

        if ((line = bufferedReader.readLine()) == null)
            return;

        // Only lines starting with "ZO" are kept, and the first line has already been dropped
        // whatever its prefix.
        while ((line = bufferedReader.readLine()) != null)
			if (line.startsWith("ZO"))
				addEntry(line);
    }
    
    public void addEntry(String line) {
        OperationEntry entry = new OperationEntry(line);
        
        // This key must match the one assignRoles builds from fall.burnr and fall.fallid, so both
        // sides join with "_".
        String key = entry.burnr + "_" + entry.caseId;
        
        if (!entriesByKey.containsKey(key)) {
            entriesByKey.put(key, new ArrayList());
        }
        ((List) entriesByKey.get(key)).add(entry);
    }
    
    /**
     * Does nothing for a case without entries. Indexes are resolved against this case's
     * behandlungen and stored on the shared entries. A second call for the same case keeps the
     * roles set earlier, and because the slots are already filled it sets opstat to 40.
     */
    public void assignRoles(Falldaten fall) {
        String key = fall.burnr + "_" + fall.fallid;
        if (!entriesByKey.containsKey(key))
            return;
        
        List entries = (List) entriesByKey.get(key);
        Map groupedEntries = new HashMap(); // holds lists of OperationEntry

        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            OperationEntry entry = (OperationEntry) i.next();
            entry.treatmentIndex = resolveTreatmentRank(entry, fall);

            // Grouping by resolved index means role decisions only consider entries of the same
            // treatment; all unresolved entries share the "_-1" group.
            if (!groupedEntries.containsKey(key + "_" + entry.treatmentIndex))
                groupedEntries.put(key + "_" + entry.treatmentIndex, new ArrayList());
            ((List) groupedEntries.get(key + "_" + entry.treatmentIndex)).add(entry);
        }
        
        // check roles
        for (Iterator i1 = groupedEntries.entrySet().iterator(); i1.hasNext(); ) {
            Map.Entry entryListEntry = ((Map.Entry) i1.next());
            for (Iterator i2 = ((List) entryListEntry.getValue()).iterator(); i2.hasNext(); ) {
                OperationEntry entry = (OperationEntry) i2.next();
                // A role already present, from the ';' layout or an earlier call, is kept.
                if (entry.role != null) {
                    continue;
                } else if (entry.roleType.equals("1") && entry.active.equals("1"))
                    entry.role = "1"; // aktiv
                else if (entry.roleType.equals("1") && entry.active.equals("0"))
                    entry.role = "2"; // assistenz
                else if (entry.roleType.equals("2") && entry.active.equals("1")) {
                    // A type-2 active entry gets role 4, or role 3 when its group also holds a
                    // type-1 inactive entry. For example, entries (1,0) and (2,1) on one treatment
                    // end up with roles 2 and 3.
                    entry.role = "4";
                    for (Iterator i3 = ((List) entryListEntry.getValue()).iterator(); i3.hasNext(); ) {
                        OperationEntry entry2 = (OperationEntry) i3.next();
                        if (entry2.roleType.equals("1") && entry2.active.equals("0")) {
                            entry.role = "3";

                            break; // leave inner for loop
                        }
                    }
                } else if (entry.roleType.equals("2") && entry.active.equals("0"))
                    entry.role = "2"; // assistenz
                else
                    entry.role = "1"; // aktiv
            }
            
            // assign to fall.behandlungen
            for (Iterator il = ((List) entryListEntry.getValue()).iterator(); il.hasNext(); ) {
                OperationEntry entry = (OperationEntry) il.next();
                int treatIndex = entry.treatmentIndex;

                // Index -1 means the procedure could not be resolved, so the entry is not placed.
                if (treatIndex == -1)
                    continue;
                
                // Unresolved or out-of-range ranks skip only this entry.
                if (treatIndex < 0 || treatIndex >= 100) // array out of bounds
                    continue;

                FalldatenBehandlung b = (FalldatenBehandlung) fall.behandlungen.get(treatIndex);
                // Roles 1 and 2 go into the first slot and every other role into the second.
                // Within a group, the first entry in file order to find a slot empty takes it, and
                // later ones only set opstat to 40.
                if (entry.role.equals("1") || entry.role.equals("2")) {
                    if (b.op1.isEmpty()) {
                        b.op1 = entry.operation;
                        b.rolle1 = entry.role;
                    } else {
                        // first role slot already taken, set flag
                        b.opstat = 40;
                    }
                } else {
                    if (b.op2.isEmpty()) {
                        b.op2 = entry.operation;
                        b.rolle2 = entry.role;
                    } else {
                        // second role slot already taken, set flag
                        b.opstat = 40;
                    }
                }
            }
        }
    }
        
    /**
     * Turns a procedure code into a treatment index. A "4.3.V" code divides the number after the
     * prefix by ten and subtracts one, so "4.3.V20" gives 1. Plain numbers below 6000 are used as
     * is, and larger ones become (n-6000)/10, so 6030 gives 3. Any other code returns the rang of
     * the first treatment whose code matches, or -1.
     */
    public int resolveTreatmentRank(OperationEntry e, Falldaten f) {
        String procedure = e.procedureCode;
        int rank = -1;
        
        // Upper-casing lets "4.3.v" match as well; a non-numeric rest leaves -1, and "4.3.V5" also
        // gives 5/10-1 = -1.
        if (procedure.toUpperCase().startsWith("4.3.V")) {
            try {
                rank = Integer.parseInt(procedure.substring("4.3.V".length()), 10) / 10 - 1;
            } catch (Exception e2) { /*ignore*/ }
        } else {
            try {
                rank = Integer.parseInt(procedure, 10);
                if (rank < 6000) { // rank used as is
                    ;
                } else {
                    rank = (rank - 6000)/10;
                }
            } catch (Exception e2) {
                // not numeric: look the procedure code up in the treatments; an empty code
                // resolves to nothing
                if (procedure.isEmpty())
                    return rank;
                // The first character and all dots are dropped before comparing, so "Z12.34" is
                // compared as "1234".
                procedure = procedure.substring(1).replace(".", "");
                for (Iterator il = f.behandlungen.iterator(); il.hasNext(); ) {
                    FalldatenBehandlung b = (FalldatenBehandlung) il.next();
                    if (b.code.equals(procedure)) {
                        rank = b.rang;
                        return rank;
                    }
                }
            }
        }
        
        return rank;
    }
        
    /**
     * Number of distinct burnr/case-id keys loaded so far.
     */
    public int keyCount() {
        return entriesByKey.size();
    }

    /**
     * Counts distinct operation values across all loaded entries; the same value under different
     * cases counts once.
     */
    public int distinctOperationCount() {
        Set ops = new HashSet();
        for (Iterator i1 = entriesByKey.values().iterator(); i1.hasNext(); ) {
            for (Iterator i2 = ((List) i1.next()).iterator(); i2.hasNext(); ) {
                ops.add(((OperationEntry) i2.next()).operation);
            }
        }
        return ops.size();
    }
}
