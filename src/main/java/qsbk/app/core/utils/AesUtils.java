package qsbk.app.core.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the fields the server wants hidden in transit (phone, SMS code, real name, ID number):
 * AES/ECB/PKCS5Padding with a 16-byte key, the cipher text as Base64 without line breaks.
 */
public class AesUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    protected AesUtils() {
    }

    /**
     * Throws when the key is not 16, 24 or 32 bytes long or the text is null.
     */
    public static String encrypt(String key, String plain) throws Exception {
        if (plain == null) {
            throw new IllegalArgumentException("nothing to encrypt");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF_8)), Base64.NO_WRAP);
    }
}
