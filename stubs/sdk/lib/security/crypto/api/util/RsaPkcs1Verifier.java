/*
 * Stand-in for the maker's crypto library (not served): compares a recovered RSA block with the
 * expected PKCS#1 v1.5 encoding.
 */
package sdk.lib.security.crypto.api.util;

import java.security.MessageDigest;

public class RsaPkcs1Verifier {
    public static boolean matches(byte[] recovered, byte[] expected) {
        return MessageDigest.isEqual(recovered, expected);
    }
}
