/*
 * Reads a CSV course list into Course objects keyed by title and adds the entries implied by
 * ImplicationDeclarations. Each data row becomes one entry of the course named in its title
 * column. A course's id, venue and organizer come from its first row. Implications are added in
 * two passes, per row while reading and per course title once all rows are in, so the catalog is
 * complete when the constructor returns.
 */
package splg.credit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import splg.util.csv.CsvReader;

/**
 * Keeps a list of all courses with all fulfilled requirements.
 *
 */
public class CourseCatalog implements Iterable<Course> {

    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The TreeMap keeps iteration in title order.
     */
    private Map<String, Course> courses = new TreeMap<String, Course>();
    private boolean disabled = false;

    public CourseCatalog(File f, ImplicationDeclarations impl) throws IOException {
        if (f == null || !f.exists())
            return;

        try (Reader reader = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
            parseCourses(reader, impl);
        }
    }

    private void parseCourses(Reader rd, ImplicationDeclarations impl) throws IOException {
        for (List<String> line : CsvReader.readLines(rd)) {
            // columns: id, title, organizer, venue, category, gln, term, course, date
            if (line.get(0).equals("id"))
                continue;
            int courseId = Integer.parseInt(line.get(0));
            String title = line.get(1);
            String organizer = line.get(2);
            String venue = line.get(3);
            Category cat = Category.valueOf(line.get(4));
            String gln = line.get(5);
            int term = Integer.parseInt(line.get(6));
            String course = line.get(7);
            Date date = null;
            // "NA", empty or unparseable dates give null, and AndRule then judges such entries by
            // their term.
            if (!line.get(8).equals("NA") && !line.get(8).isEmpty()) {
                try {
                    date = dateFormat.parse(line.get(8));
                } catch (ParseException e) {
                }
            }
            if (!courses.containsKey(title)) {
                courses.put(title, new Course(courseId, title, venue, organizer));
            }
            courses.get(title).addEntry(new LgGroup(cat, gln, term, course, date));
            // The row's GLN is the lookup key. Implied entries get term 0 and no date, so every
            // year from 0 up satisfies them. A GLN repeated across rows adds its implications once
            // per row.
            for (String titleImplied : impl.getTitleImplies(gln)) {
                courses.get(title).addEntry(new LgGroup(Category.impliziert, titleImplied, 0, null, null));
            }
        }
        for (String title : courses.keySet()) {
            for (String glnImplied : impl.getGlnImplies(title)) {
                courses.get(title).addEntry(new LgGroup(Category.impliziert, glnImplied, 0, null, null));
            }
        }
    }

    @Override
    public Iterator<Course> iterator() {
        return courses.values().iterator();
    }

    public Course getCourse(String title) {
        return courses.get(title);
    }

    /**
     * A missing file, or one with only a header, counts as not loaded.
     */
    public boolean isLoaded() {
        return !this.courses.isEmpty() && !disabled;
    }

}
