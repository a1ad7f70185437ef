package splg.grouper;

/**
 * Plain data holder with public fields and no behaviour.
 */
public class LeistungInfo {

    public String code;
    public boolean ambiguous;
    public boolean light;
    public String description;
    public String category;
    public String section;
    public String note;
}
