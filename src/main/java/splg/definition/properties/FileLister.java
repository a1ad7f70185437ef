package splg.definition.properties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileLister {

    /**
     * The entries of the directory in name order; an unreadable directory gives an empty list.
     */
    public static List listFiles(File dir) {
        List result = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            result.addAll(Arrays.asList(files));
        }
        return result;
    }
}
