/*
 * Renders the operator set as one bracketed string. The score entries in points are grouped by
 * their mfzo and printed first. The plain mfzo list follows. OutputBuilder reads both public lists
 * directly when it builds output.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperatorSet {
    public List mfzo = new ArrayList();
    public List points = new ArrayList();
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        {
            // LinkedHashMap keeps each group at the place where its mfzo first appears in points.
            Map m = new LinkedHashMap();
            Iterator i = this.points.iterator();
            while (i.hasNext()) {
                ScoreEntry p = (ScoreEntry)i.next();
                if (!m.containsKey(p.mfzo))
                    m.put(p.mfzo, new ArrayList());
                ((List)m.get(p.mfzo)).add(p);
            }
            for (Iterator i2 = m.keySet().iterator(); i2.hasNext(); ) {
                String mfzo = (String)i2.next();
                s.append("[");
                {
                    for (Iterator i3 = ((List)m.get(mfzo)).iterator(); i3.hasNext(); ) {
                        ScoreEntry p = (ScoreEntry)i3.next();
                        // Locale.ENGLISH forces a dot as the decimal separator. For example,
                        // entries ("1",0.5,"A"), ("2",1,"A"), ("3",1,"B") with the mfzo list A, B
                        // give "[[1*0.5:2*1.0]A,[3*1.0]B,[A:B]]".
                        s.append(String.format(Locale.ENGLISH, "%s*%.1f", p.lg, p.weight)).append(":");
                    }
                    if (!((List)m.get(mfzo)).isEmpty())
                        s.setLength(s.length() - 1);
                }
                s.append("]");
                s.append(mfzo);
                s.append(",");
            }
        }
        s.append("[");
        {
            for (Iterator i = this.mfzo.iterator(); i.hasNext(); ) {
                String mfzo = (String)i.next();
                s.append(mfzo).append(":");
            }
            // This trims only a trailing separator. An empty mfzo list leaves the text ending in
            // "[".
            if (s.toString().endsWith(":"))
                s.setLength(s.length() - 1);
        }
        s.append("]");
        s.append("]");
        return s.toString();
    }
}
