package epic.mychart.android.library.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

/**
 * An helper class to create keys and generate cipher's
 */
public class KeystoreCrypto {

    /**
     * Cached across calls and never reset; the create methods also overwrite these fields with the
     * same cached instances.
     */
    private static KeyStore keyStore;
    private static KeyGenerator keyGenerator;
    private static KeyPairGenerator keyPairGenerator;

    /**
     * Creates/returns an instance of {@link KeyStore}
     * @return {@link KeyStore}
     */
    public static KeyStore getKeyStore() {
        if (keyStore != null) {
            return keyStore;
        }

        // Not synchronized, so two threads racing here may each build an instance; the last one
        // assigned wins.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        return keyStore;
    }

    /**
     * Creates/returns an instance of {@link KeyGenerator} to generate symmetric keys
     * @return {@link KeyGenerator}
     */
    private static KeyGenerator getKeyGenerator() {
        if (keyGenerator != null) {
            return keyGenerator;
        }

        try {
            // Both branches request the same AES generator from the AndroidKeyStore provider, so
            // the version check changes nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } else {
                keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        return keyGenerator;
    }

    /**
     * Creates/returns an instance of {@link KeyPairGenerator} to generate asymmetric keys
     * @return {@link KeyPairGenerator}
     */
    private static KeyPairGenerator getKeyPairGenerator() {
        if (keyPairGenerator != null) {
            return keyPairGenerator;
        }

        // Both branches request the same RSA generator from the AndroidKeyStore provider.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyPairGenerator = java.security.KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
            } else {
                keyPairGenerator = java.security.KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
            }

            return keyPairGenerator;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
        }
    }

    /**
     * Creates a symmetric key
     *
     * @param keyName
     *            The key alias
     * @param invalidatedByBiometricEnrollment
     *            Whether or not to invalidate this key if a new finger is enrolled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void createSymmetricKey(String keyName, boolean invalidatedByBiometricEnrollment) {

        // The store is loaded again on each call, so the alias check below sees entries added
        // since the last load.
        try {
            keyStore = getKeyStore();
            keyStore.load(null);

            // Nothing to do if the key already exists
            if (keyStore.containsAlias(keyName)) {
                return;
            }

            // On devices below Android 6.0 no key is generated and the method returns quietly,
            // because the spec builder is only used inside the version check.
            keyGenerator = getKeyGenerator();

            // Set properties for Android 6.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // CBC with PKCS7 padding means every Cipher built for this key must use the same
                // mode and padding, or init fails.
                KeyGenParameterSpec.Builder builder =
                        new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // Add if requires that user is authenticated
                if (invalidatedByBiometricEnrollment) {
                    builder.setUserAuthenticationRequired(true);
                }

                // Add if supported fingerprint enrolled
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                }

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }

        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException e) {
            throw new RuntimeException("Failed to create key " + keyName, e);
        }
    }


    /**
     * Creates an asymmetric keypair
     *
     * @param keyName
     *            The key alias
     * @param invalidatedByBiometricEnrollment
     *            Whether or not to invalidate this key if a new finger is enrolled.
     */
    public static void createAsymmetricKey(String keyName,
                                           boolean invalidatedByBiometricEnrollment,
                                           Context context) {
        try {
            keyStore = getKeyStore();
            keyStore.load(null);

            // Nothing to do if the key already exists
            if (keyStore.containsAlias(keyName)) {
                return;
            }

            keyPairGenerator = getKeyPairGenerator();

            // Set properties for Android 6.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The key only allows OAEP padding with SHA-256 or SHA-512 digests, so encrypt and
                // decrypt on 6.0+ must pick one of these.
                KeyGenParameterSpec.Builder builder =
                        new KeyGenParameterSpec.Builder(
                                keyName,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                .setDigests(KeyProperties.DIGEST_SHA256,
                                        KeyProperties.DIGEST_SHA512)
                                .setKeySize(2048);

                // Add if requires that user is authenticated
                if (invalidatedByBiometricEnrollment) {
                    builder.setUserAuthenticationRequired(true);
                }


                // Add if supported fingerprint enrolled
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                }

                keyPairGenerator.initialize(builder.build());
                keyPairGenerator.generateKeyPair();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                               && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                Date startDate = Calendar.getInstance().getTime();

                // The self-signed certificate is valid from now until 100 years from now.
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.YEAR, 100);
                Date endDate = endCalendar.getTime();

                KeyPairGeneratorSpec keyParams = new KeyPairGeneratorSpec.Builder(context)
                                                         .setAlias(keyName)
                                                         .setKeySize(2048)
                                                         .setSubject(new X500Principal("CN=" + keyName))
                                                         .setSerialNumber(BigInteger.valueOf(Math.abs(keyName
                                                                                                              .hashCode())))
                                                         .setStartDate(startDate)
                                                         .setEndDate(endDate)
                                                         .build();

                keyPairGenerator.initialize(keyParams);
                keyPairGenerator.generateKeyPair();
            }

        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException e) {
            throw new RuntimeException("Failed to create keypair " + keyName, e);
        }

    }

    /**
     * Deletes a key
     * @param keyName
     *          The key alias
     */
    public static void deleteKey(String keyName) {
        // Uses its own local instance instead of the cached one, so deleting does not depend on or
        // change the shared field.
        KeyStore keyStore;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        try {
            keyStore.load(null);
        } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException("Failed to load KeyStore", e);
        }

        // A failure while deleting is ignored, so callers cannot tell whether the entry existed or
        // was removed.
        try {
            keyStore.deleteEntry(keyName);
        } catch (KeyStoreException ignored) {
        }
    }

    /**
     * The transformation has to match how the key was built: OAEP with SHA-256 for keys made on
     * 6.0+, and PKCS#1 v1.5 for keys made through KeyPairGeneratorSpec.
     */
    private static Cipher getCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } else {
            return Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
    }

    public static byte[] encrypt(String keyName, byte[] input) {
        Cipher cipher;

        try {
            cipher = getCipher();

            // Encryption uses a public key that is rebuilt from the certificate's encoding, so it
            // runs in a software provider rather than inside the keystore.
            PublicKey key = getPublicKey(keyName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The main digest is SHA-256 and MGF1 uses SHA-1. The private-key side is
                // initialised without a spec, so it must resolve to the same parameters for
                // decryption to succeed.
                OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1",
                        MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            // With a 2048-bit RSA key, one doFinal call can only take a small input: 190 bytes
            // with OAEP/SHA-256 and 245 bytes with PKCS#1. Longer input throws
            // IllegalBlockSizeException.
            return cipher.doFinal(input);

        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException |
                NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {

            throw new RuntimeException("Unable to encrypt using " + keyName + " public key", e);
        }
    }

    public static byte[] decrypt(String keyName, byte[] input) {
        Cipher cipher;

        try {
            cipher = getCipher();
            KeyStore keyStore = getKeyStore();
            keyStore.load(null);
            // Returns null for an unknown alias. If the alias holds a non-private-key entry, the
            // cast throws ClassCastException, which is not caught here.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);

            // A missing key gives null rather than an exception, so callers must check for null.
            if (entry == null) {
                return null;
            }

            cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            return cipher.doFinal(input);

        } catch (UnrecoverableEntryException | BadPaddingException | NoSuchAlgorithmException |
                CertificateException | KeyStoreException | InvalidKeyException |
                NoSuchPaddingException | IOException | IllegalBlockSizeException e) {

            throw new RuntimeException("Unable to decrypt using " + keyName + " private key", e);
        }
    }

    public static PublicKey getPublicKey(String keyName) {
        PublicKey pubKey = null;
        try {
            KeyStore keyStore = getKeyStore();
            keyStore.load(null);
            // For an unknown alias getCertificate returns null, and the next dereference throws a
            // NullPointerException that the catch below does not wrap.
            Certificate cert = keyStore.getCertificate(keyName);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(cert.getPublicKey().getEncoded()));
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException | KeyStoreException e) {
            throw new RuntimeException("Failed to access public key for " + keyName, e);
        }
        return pubKey;
    }

    /**
     * Builds a key alias for a given user
     * @param patientId The user id of the user to create a key for.
     * @return The key alias.
     */
    public static String getKeyAlias(String patientId) {
        // A null patientId becomes the text "null" inside the alias.
        return "MyChart_FingerprintKey#" + patientId;
    }

    /**
     * Gets the next available MyChart_FingerprintKey alias (or the last created one if one already exists).
     * If after checking all 2 147 483 647 possible values, no alias is found available, a null value is returned.
     * This method checks for an existing key.
     * @param patientId The user id of the user to create a key for.
     * @return The next available alias for this class to use, or null if none is available.
     */
    public static String getExistingKeyAlias(String patientId) {
        return generateKeyAlias(patientId, true);
    }

    /**
     * Gets a new MyChart_FingerprintKey alias to use during key creation.
     * The first alias that is not yet used is returned, or null if none is available.
     * @param patientId The user id of the user to create a key for.
     * @return The next available non-existent alias for this class to use, or null if none is available.
     */
    public static String getNewKeyAlias(String patientId) {
        return generateKeyAlias(patientId, false);
    }

    /**
     * Gets a MyChart_FingerprintKey alias to use.
     * If the currentKey parameter is true, the last created alias (if existent) is returned.
     * Otherwise, the next alias based on the last created one (or zero if none exist) is returned.
     *
     * @param patientId The user id of the user to create a key for.
     * @param currentKey If true, gets the alias of the latest created key.
     * @return The next available alias for this class to use, or null if none is available.
     */
    private static String generateKeyAlias(String patientId, boolean currentKey) {
        // A null id is treated the same as an empty one, so both map to the same aliases.
        if (patientId == null) {
            patientId = "";
        }
        KeyStore keyStore;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        try {
            // Load the KeyStore
            keyStore.load(null);

            // If key zero doesn't exist, return zero. Otherwise, look for the next non-existant key alias
            if (!keyStore.containsAlias(getKeyAlias(0 + "#" + patientId)))
                return getKeyAlias(0 + "#" + patientId);

            // This is a linear scan with one keystore lookup per slot. It assumes the slots are
            // filled without gaps, because the first gap decides the result.
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                if (!keyStore.containsAlias(getKeyAlias(i + "#" + patientId))) {
                    return getKeyAlias((currentKey
                                               ? i - 1
                                               : i) + "#" + patientId);
                }
            }

            // In the off-chance that no key is available, null is returned
            return null;
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            throw new RuntimeException("Failed to load KeyStore", e);
        }
    }
}
