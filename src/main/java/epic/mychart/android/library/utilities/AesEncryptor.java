package epic.mychart.android.library.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES-128. The same text and key always give the same cipher text, so an
 * encrypted value can also serve as a stored key.
 */
public final class AesEncryptor
{
    /**
     * CBC with PKCS5 padding always adds 1 to 16 bytes, so the cipher text is the UTF-8 length
     * rounded up to the next multiple of 16: 15 bytes of text give 16, and 16 give 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AesEncryptor()
    {
    }

    /**
     * @param value      The text to encrypt.
     * @param encodedKey The Base64 form of the 128-bit key.
     * @return The Base64 form of the cipher text, or null when the value is null or the text
     * cannot be encrypted.
     */
    public static String encrypt(String value, String encodedKey)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, encodedKey);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the text on one line, so the same value always gives the same string
            // to store or compare; decrypt reads it with the same flag.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // Bad Base64 in the key or a key of the wrong length ends here too, so callers get the
            // same null as for a null value.
            DebugLogger.getInstance().log("AesEncryptor.encrypt: " + e);
            return null;
        }
    }

    /**
     * Decrypts text that was encrypted with the app's key, {@link BuildInfo#encodedKey}.
     *
     * @param encrypted The Base64 form of the cipher text.
     * @return The text, or null when it cannot be decrypted.
     */
    public static String decrypt(String encrypted)
    {
        if (encrypted == null)
        {
            return null;
        }
        try
        {
            // Only text encrypted with BuildInfo.encodedKey can be read back; a wrong key or
            // altered text almost always fails the padding check and gives null.
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, BuildInfo.encodedKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            DebugLogger.getInstance().log("AesEncryptor.decrypt: " + e);
            return null;
        }
    }

    /**
     * The initialization vector comes from the key, which keeps the cipher text of a value fixed.
     */
    private static Cipher createCipher(int mode, String encodedKey) throws GeneralSecurityException
    {
        byte[] key = Base64.decode(encodedKey, Base64.NO_WRAP);
        // The first 16 bytes of the key's SHA-256, AES's block size, so one key always gives one
        // IV.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
