/*
 * Mutable record for one case, written and read directly through public fields. String fields
 * start as empty strings and both lists start empty. burnr together with fallid forms the key that
 * OperationRoleAssigner and VoluntarinessLoader use to find this case's entries.
 */
package splg.data.falldaten;

import java.util.ArrayList;
import java.util.List;

public class Falldaten{
    public String burnr = "";
    public String plz = "";
    public String wohnkanton = "";
    public String statistikfall = "";
    public String behandlungsart = "";
    public String tarifsystem = "";
    public String fallid = "";
    public String agey = "";
    public String aged = "";
    public String ssw = "";
    public String ggw = "";
    public String dmb = "";
    public String freiwilligkeit = "";
    
    /**
     * OperationRoleAssigner reads this list by resolved treatment index, so the order of its
     * elements matters.
     */
    public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
    public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
    
    public String ave = "";
    public String weg = "";
    public String pccl = "";
    public String sn = "";
    public String skz = "";
    public String drg = "";
    public String cw = "";
    public String mdc = "";
    public String ea = "";
    public String ad = "";
    public String ana = "";
    public String ed = "";
    public String mk = "";
    public String ei = "";
	public String gew = "";
	public String zusatz = "";

    public boolean isSwissDRG = false;




}
