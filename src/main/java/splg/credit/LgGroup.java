package splg.credit;

import java.util.Date;

/**
 * One qualification of a surgeon's Medreg record: its text (gln column), year (term), course and
 * date.
 */
public class LgGroup {

    private Category category;
    private String gln;
    private int term;
    private String course;
    private Date date;

    public LgGroup(Category category, String gln, int term, String course, Date date) {
        this.category = category;
        this.gln = gln;
        this.term = term;
        this.course = course;
        this.date = date;
    }

    public String getGln() {
        return gln;
    }

    public int getTerm() {
        return term;
    }

    public String getCode() {
        return course;
    }

    public Date getDate() {
        return date;
    }
}
