/*
 * Parses one operator line in either of two layouts. A '|' line gives the role type and active
 * flag directly in fields 4 and 5. A ';' line has a role code in field 4, from which both are
 * derived and which is kept as role. OperationRoleAssigner later fills role for '|' lines and sets
 * treatmentIndex. A line with too few fields throws ArrayIndexOutOfBoundsException.
 */
package splg.data.falldaten;

import java.util.regex.Pattern;

class OperationEntry {
    public String caseId;                   // field 2 ('|') or 0 (';')
    public String burnr;                    // field 1
    public String procedureCode;            // field 6 ('|') or 2 (';')
    public String operation;                // field 3
    public String roleType;                 // field 4 ('|'), else derived from the role code
    public String active;                   // field 5 ('|'), else derived from the role code; "1" or "0"
    public String role;                     // role code, field 4 (';')
    public int treatmentIndex;
    
    public OperationEntry(String line) {
		if (line.contains("|")) {
			String[] parts = line.split(Pattern.quote("|"));
			burnr           = parts[1];
			caseId          = parts[2];
			operation       = parts[3];
			roleType        = parts[4];
			active          = parts[5];
			// Active "2" becomes "0", so later checks only need to tell "1" from "0".
			if (active.equals("2")) // normalized to 0 and 1
				active = "0";
			procedureCode   = parts[6];
		} else {
			String[] parts = line.split(";");
			caseId          = parts[0];
			burnr           = parts[1];
			procedureCode   = parts[2];
			operation       = parts[3];

			// Role codes 1 and 2 map to type 1, active and inactive respectively. Codes 3 and 4
			// map to type 2, active. Any other code maps to type 1, inactive.
			switch (parts[4]) {
				case "1" :
					roleType = "1";
					active  = "1";
					break;
				case "2" :
					roleType = "1";
					active  = "0";
					break;
				case "3" :
				case "4" :
					roleType = "2";
					active  = "1";
					break;
				default:
					roleType = "1";
					active  = "0";
					break;
			}
			// Because role is set here, assignRoles keeps this code and skips its own derivation.
			role = parts[4];
		}
    }
}
