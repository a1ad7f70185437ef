/*
 * Encrypts and decrypts strings with AES: text is UTF-8 encoded, encrypted and returned as Base64,
 * and decrypt reverses each step. Both directions rebuild the same key from a fixed passphrase on
 * every call, so encrypt's output decrypts only with this same key derivation.
 */
package splg.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static SecretKeySpec key() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The key is the SHA-1 digest of the passphrase, cut from 20 to 16 bytes to give a
            // 128-bit AES key.
            byte[] key = sha.digest("YOUR_PASSPHRASE".getBytes(UTF_8));
            key = Arrays.copyOf(key, 16);
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Cannot generate key", e);
        }
    }

    public static String encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // PKCS5 padding fills the input up to a multiple of 16 bytes, so 5 ASCII characters
            // give 16 encrypted bytes and 24 Base64 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException("Cannot encrypt data", e);
        }
    }

    public static String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            // Bad Base64, a different key or broken padding all surface as a RuntimeException
            // wrapping the cause.
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Cannot decrypt data", e);
        }
    }
}
