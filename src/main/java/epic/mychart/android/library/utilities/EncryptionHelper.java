/*
 * Maps numeric encryption type IDs to strategies and applies one to a string. Each enum constant
 * carries its own ID and its own encrypt body. ID 1 returns the text unchanged, and ID 2 runs AES
 * through AesEncryptor with the build's encoded key. parse turns a stored ID into a constant, and
 * the static encrypt method applies that constant.
 */
package epic.mychart.android.library.utilities;

/**
 * Helper class for encrypting data
 */
public final class EncryptionHelper
{
    public enum EncryptionType {
        NoEncryption(1) {
            @Override
            String encrypt(String valueToEncrypt) {
                return valueToEncrypt;
            }
        },
        AES128Encryption(2) {
            @Override
            String encrypt(String valueToEncrypt) {
                return AesEncryptor.encrypt(valueToEncrypt, BuildInfo.encodedKey);
            }
        };

        /**
         * Returns null for an unknown ID; encrypt then passes the value through unencrypted.
         */
        public static EncryptionType parse(int id)
        {
            EncryptionType encryptionType = null;
            // Linear scan over the constants; the first one with a matching ID is returned.
            for (EncryptionType type : EncryptionType.values())
            {
                if (type.getValue() == id)
                {
                    encryptionType = type;
                    break;
                }
            }
            return encryptionType;
        }

        private int _value;

        EncryptionType(int type)
        {
            _value = type;
        }

        public int getValue()
        {
            return _value;
        }

        abstract String encrypt(String valueToEncrypt);
    }

    public static String encrypt(String valueToEncrypt, EncryptionType encryptionType)
    {
        // Guards the null that parse can return, so callers can pass its result straight in.
        return (encryptionType != null)
                ? encryptionType.encrypt(valueToEncrypt)
                : valueToEncrypt;
    }
}
