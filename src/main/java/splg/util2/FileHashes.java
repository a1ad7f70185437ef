/*
 * Maps each entry name in a directory to the Base64-encoded SHA-1 digest of its contents, kept
 * sorted by name in a TreeMap.
 */
package splg.util2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class FileHashes {
    
    public static Map digestFiles(File directory) {
        Map digests = new TreeMap();
        // If the path is not a directory, the map is returned empty.
        if (directory.isDirectory()) {
            for (File f : directory.listFiles()) {
                digests.put(f.getName(), hashFile(f));
            }
        }
        return digests;
    }
    
    private static String hashFile(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[1024];
            try(InputStream is = new BufferedInputStream(new FileInputStream(f))) {
                int bytesRead = is.read(buffer);
                while (bytesRead != -1) {
                    // Only the bytes actually read in this chunk are fed to the digest, because
                    // the last chunk may fill less than the 1024-byte buffer.
                    md.update(buffer, 0, bytesRead);
                    bytesRead = is.read(buffer);
                }
            }
            byte[] digest = md.digest();
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception ex) {
            // Any failure, such as an unreadable file or a subdirectory, yields the marker --- for
            // that entry, so one entry cannot abort the whole map.
            return "---";
        }
    }

}
