package qsbk.app.core.utils;

/**
 * Other name of {@link EncryptUtils}: {@code CryptoUtils.encryptMD5} is the same digest.
 */
public final class CryptoUtils extends EncryptUtils {
    private CryptoUtils() {
    }
}
