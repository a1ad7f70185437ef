package splg.definition.properties;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PropertiesParser {

    /**
     * Returns a sorted key/value map. Blank and # lines are skipped, and a line without '=' is
     * printed and skipped. The split is at the first '=', so "a=b=c" gives key a and value "b=c".
     * A later duplicate key overwrites the earlier one.
     */
    public static Map parse(List lines) {
        Map map = new TreeMap();

        for (String line : (List<String>) lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            int i = line.indexOf("=");
            if (i == -1) {
                System.out.println(line);
                continue;
            }
            map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }

        return map;
    }
}
