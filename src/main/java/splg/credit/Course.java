/*
 * Holds the entries collected for one course title, together with the venue and organizer from the
 * first row seen for that title. CourseCatalog adds the entries, and CourseRules checks them
 * through getEntries.
 */
package splg.credit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Course implements Iterable<LgGroup> {

    private int courseId;
    private String title;
    private String venue;
    private String organizer;
    private List<LgGroup> entries = new ArrayList<LgGroup>();

    public Course(int id, String title, String venue, String organizer) {
        this.courseId = id;
        this.title = title;
        this.venue = venue;
        this.organizer = organizer;
    }

    public void addEntry(LgGroup grp) {
        entries.add(grp);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<LgGroup> getEntries() {
        return entries;
    }

    public String getVenue() {
        return venue;
    }

    public String getOrganizer() {
        return organizer;
    }

    @Override
    public Iterator<LgGroup> iterator() {
        return entries.iterator();
    }

}
