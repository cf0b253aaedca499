/*
 * Stand-in for the maker's crypto library (not served): message digests by name (SHA1, SHA256, SM3)
 * through BouncyCastle.
 */
package sdk.lib.security.crypto.api.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignatureFactory {
    private static final Provider BC = new BouncyCastleProvider();

    public static byte[] digest(String name, byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance(name, BC).digest(data);
    }
}
