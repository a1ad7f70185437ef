/*
 * Returns the first line of the version.txt classpath resource, read as UTF-8, or --- when that
 * resource is missing, empty or cannot be read.
 */
package splg.util2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VersionReader {
    public static String readVersion() {
        try {
          InputStream is = VersionReader.class.getResourceAsStream("/version.txt");
          if (is == null)
            return "---";
          BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          String version = reader.readLine();
          reader.close();
          return (version != null) ? version : "---";
        } catch (Exception ignore) {
            return "---";
        }
      }
}
