/*
 * Compresses a string to gzip bytes carried as Base64 text, and decompress turns such text back
 * into the string. Both directions use UTF-8, and any failure becomes a RuntimeException.
 */
package splg.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {
    public static String compress(String input) {
        try {
            ByteArrayOutputStream gzipBuffer = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(gzipBuffer);
            gzipOut.write(input.getBytes(UTF_8));
            // Closing the gzip stream flushes the compressed data and writes the gzip trailer, so
            // the bytes must be taken only afterwards or the stream would be incomplete.
            gzipOut.close();
            return Base64.getEncoder().encodeToString(gzipBuffer.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("Cannot compress data", e);
        }
    }

    public static String decompress(String input) {
        try {
            // Input must be Base64 of a gzip stream as made by compress, or the decoder or the
            // gzip header check throws.
            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(input)));
            ByteArrayOutputStream decompressedBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads up to 1024 bytes per pass until -1 marks the end of the decompressed data.
            int i = gzipIn.read(buffer);
            while (i != -1) {
                decompressedBuffer.write(buffer, 0, i);
                i = gzipIn.read(buffer);
            }
            gzipIn.close();
            decompressedBuffer.flush();
            return new String(decompressedBuffer.toByteArray(), UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Cannot decompress data", e);
        }
    }
}
